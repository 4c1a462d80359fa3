/*
 * Pairs one keyword string with its threshold; loadFromFile creates one per file line, always with
 * threshold 0.8.
 */
package com.alibaba.idst.nls.utils;

/**
 * 关键词条目
 * 
 *
 */
class KeyWordItem{
    public String keyword;
    public double threshold;

    public KeyWordItem(String keyword, double threshold) {
        super();
        this.keyword = keyword;
        this.threshold = threshold;
    }
    
}
