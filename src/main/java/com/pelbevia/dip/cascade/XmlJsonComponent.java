/*
 * Declares conversion of JSON text to XML under a parent label, and of XML back to JSON.
 */
package com.pelbevia.dip.cascade;

/**
 * xml与json转换器组件接口
 * 用于定义与xml与json转换器组件相关的接口
 */
public interface XmlJsonComponent {
    String jsonToXML(String json, String parentlabel);

    String xmlToJson(String xmlStr);
}
