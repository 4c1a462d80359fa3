package com.alibaba.idst.nls.utils;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ASR 关键词列表管理实用工具。
 */
public class KwsMngUtil {

  /**
   * Static urlFormat is set before any instance exists, so the logger is named by the format
   * string.
   */
  Logger logger = LoggerFactory.getLogger(urlFormat);

  private static String urlFormat = "http://%s:%s/asr/custom/keyword_lists";

  private String host;
  private static final String DEFAULT_HOST = "nlsapi.aliyun.com";

  private int port;
  private static final int DEFAULT_PORT = 80;

  private String url;

  private KwsMngUtil(String host, int port) {
    this.host = host;
    this.port = port;
    // Built once here; update, get and delete append "/" and the list id unencoded.
    url = String.format(urlFormat, host, port);
  }

  /**
   * 使用默认地址。
   * 
   * @return 词库管理实用工具。
   */
  public static KwsMngUtil instance() {
    return new KwsMngUtil(DEFAULT_HOST, DEFAULT_PORT);
  }

  /**
   * 使用自定义的REST地址
   * @param host 服务访问地址
   * @param port 服务端口
   * @return 词库管理实用工具。
   */
  public static KwsMngUtil instance(String host, int port) {
    return new KwsMngUtil(host, port);
  }

  /**
   * 创建词库
   * @param akId 用户账号
   * @param akSecret 用户密钥
   * @param jsonData 词库
   * @return 服务端返回字符串
   */
  public String create(String akId, String akSecret, String jsonData) {
    logger.info("create url:{}", url);
    return HttpUtil.sendPost(url, jsonData, akId, akSecret);
  }

  /**
   * 更新词库
   * @param akId 用户账号
   * @param akSecret 用户密钥
   * @param keywordListId 词库ID
   * @param jsonData 词库
   * @return 服务端返回字符串
   */
  public String update(String akId, String akSecret, String keywordListId,
      String jsonData) {
    String updateUrl = url + "/" + keywordListId;
    return HttpUtil.sendPut(updateUrl, jsonData, akId, akSecret);
  }

  /**
   * 取得词库
   * @param akId 用户账号
   * @param akSecret 用户密钥
   * @param keywordListId 词库ID
   * @return 服务端返回字符串
   */
  public String get(String akId, String akSecret, String keywordListId) {
    String getUrl = url + "/" + keywordListId;
    logger.info("geturl:{}", getUrl);
    return HttpUtil.sendGet(getUrl, akId, akSecret);
  }

  /**
   * 删除词库
   * @param akId 用户账号
   * @param akSecret 用户密钥
   * @param keywordListId 词库ID
   * @return 服务端返回字符串
   */
  public String delete(String akId, String akSecret, String keywordListId) {
    String deleteUrl = url + "/" + keywordListId;
    return HttpUtil.sendDelete(deleteUrl, akId, akSecret);
  }

  /**
   * 从文件读取关键词列表。文件格式为每行一个关键词,关键词门限统一设置为0.8
   * @param path 本地文件路径
   * @return 返回JSON字符串。
   */
  public static String loadFromFile(String path) {
    File file = new File(path);
    InputStream ins = null;
    Keywords keywords = new Keywords();
    try {
      ins = new FileInputStream(file);
      // No charset is given, so lines are decoded with the platform default.
      BufferedReader breader = new BufferedReader(new InputStreamReader(ins));
      for (String line = breader.readLine(); line != null; line = breader
          .readLine()) {
        // Every line, blank ones included, becomes a keyword with the fixed threshold 0.8.
        KeyWordItem item = new KeyWordItem(line, 0.8);
        keywords.add(item);
      }
    } catch (Exception e) {
      // 读取失败时返回已读取到的关键词
    } finally {
      try {
        if (ins != null) {
          ins.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // A read failure, including a missing file, still returns the items read so far; with none,
    // the keywords list is empty.
    return JSON.toJSONString(keywords);
  }

}
