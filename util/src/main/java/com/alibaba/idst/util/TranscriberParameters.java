/*
 * Holds the settings for a transcriber as a plain mutable object: credentials, recognition flags,
 * vocabulary and customization ids, free-form params, context JSON and extra HTTP headers. Every
 * field starts as null and stays null until its setter runs, and nothing is validated here. The
 * header map is created lazily by the first added header.
 */
package com.alibaba.idst.util;

import java.util.HashMap;

public class TranscriberParameters {

    /**
     * Creates the map on the first call, so it stays null if no header is ever added; a repeated
     * key replaces the earlier value.
     */
    public void addHttpHeader(String key, String value) {
        if (this.httpHeaders == null) {
            this.httpHeaders = new HashMap<>();
        }
        this.httpHeaders.put(key, value);
    }

    /**
     * Returns the internal map itself, not a copy, so a caller's changes alter this object's
     * headers; it is null before the first addHttpHeader call.
     */
    public HashMap<String, String> getHttpHeaders() {
        return this.httpHeaders;
    }

    private HashMap<String,String> httpHeaders;
    private String appkey;

    private String token;
    /**
     * Boxed types let each option stay null, so an unset option is distinct from false or zero.
     */
    private Boolean intermediateResult;
    private Boolean inverseTextNormalization;
    private Boolean punctuationPrediction;
    private Boolean semanticSentenceDetection;
    private Integer maxSentenceSilence;

    private String vocabularyId;
    private String customizationId;

    private String params;

    /**
     * Kept as an unparsed string; nothing here checks that it is JSON.
     */
    private String contextJson;

    public String getContextJson() { return this.contextJson;}

    public void setContextJson(String contextJson) { this.contextJson = contextJson;}


    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getIntermediateResult() {
        return intermediateResult;
    }

    public void setIntermediateResult(Boolean intermediateResult) {
        this.intermediateResult = intermediateResult;
    }

    public Boolean getInverseTextNormalization() {
        return inverseTextNormalization;
    }

    public void setInverseTextNormalization(Boolean inverseTextNormalization) {
        this.inverseTextNormalization = inverseTextNormalization;
    }

    public Boolean getPunctuationPrediction() {
        return punctuationPrediction;
    }

    public void setPunctuationPrediction(Boolean punctuationPrediction) {
        this.punctuationPrediction = punctuationPrediction;
    }

    /**
     * The primitive overload autoboxes into the same field, so a call through it never leaves the
     * field null; a literal null argument resolves to the Boolean overload.
     */
    public void setPunctuationPrediction(boolean punctuationPrediction){
        this.punctuationPrediction = punctuationPrediction;
    }

    public Boolean getSemanticSentenceDetection() {
        return semanticSentenceDetection;
    }

    public void setSemanticSentenceDetection(Boolean semanticSentenceDetection) {
        this.semanticSentenceDetection = semanticSentenceDetection;
    }

    public Integer getMaxSentenceSilence() {
        return maxSentenceSilence;
    }

    public void setMaxSentenceSilence(Integer maxSentenceSilence) {
        this.maxSentenceSilence = maxSentenceSilence;
    }

    public String getVocabularyId() {
        return vocabularyId;
    }

    public void setVocabularyId(String vocabularyId) {
        this.vocabularyId = vocabularyId;
    }

    public String getCustomizationId() {
        return customizationId;
    }

    public void setCustomizationId(String customizationId) {
        this.customizationId = customizationId;
    }

    public String getParams() {
        return params;
    }

    /**
     * Stored as given, with no parsing or merging with the typed fields.
     */
    public void setParams(String params) {
        this.params = params;
    }
}
