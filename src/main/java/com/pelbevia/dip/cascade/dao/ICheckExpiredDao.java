/*
 * Declares one operation, with no arguments and no result, that implementers run to process
 * expired resources.
 */
package com.pelbevia.dip.cascade.dao;

/**
 *
 *      文件资源 文件夹资源过期处理接口
 *
 */
public interface ICheckExpiredDao {

    void dealExpiredFile();
}
