package com.fenrorex.aliyun.speech.entity

/** A speech service event as the request callbacks hand it on, read with Gson. */
class Result(val header: Header, val payload: Payload?) {
    /**
     * Fields are nullable because Gson fills only what the message contains.
     */
    class Header(val name: String?)

    class Payload(val result: String?)
}
