/*
 * Ordered KeyWordItem list that loadFromFile fills line by line, keeping duplicates, then
 * serialises to JSON.
 */
package com.alibaba.idst.nls.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 关键词列表
 */
class Keywords{
    public List<KeyWordItem> keywords = new ArrayList<KeyWordItem>();
    
    public void add(KeyWordItem item){
        keywords.add(item);
    }
}
