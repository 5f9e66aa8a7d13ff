/*
 * Handles incoming cascade work. Published control rows are inserted one by one. Each exchange
 * record is stored, its file is moved to the directory from casc_path.properties, the stored path
 * is updated, and the original file is deleted.
 */
package com.pelbevia.dip.cascade.handler;

import com.pelbevia.dip.cascade.dao.DownCascadeDAOImpl;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAO;
import com.pelbevia.dip.cascade.dao.DxpCascadeDAOImpl;
import com.pelbevia.dip.cascade.model.ControlData;
import com.pelbevia.dip.cascade.model.ExchangeData;
import com.pelbevia.dip.cascade.utils.PropertiesUtil;

import java.util.List;

public class DownCascadeHandlerImpl implements CascadeHandler {

    DownCascadeDAOImpl downCascadeDAO = new DownCascadeDAOImpl();

    DxpCascadeDAO dxpCascadeDAO = new DxpCascadeDAOImpl();

    String newPath = PropertiesUtil.getVal("./conf/casc_path.properties","path");


    @Override
    public void doPubData(List<ControlData> controlDataList) {
        for (ControlData cd : controlDataList){
            downCascadeDAO.insertControlData(cd);
        }
    }

    @Override
    public void doExchange(ExchangeData data) {


        // For types 1 and 4 the file name is replaced by the original name in the same directory,
        // so /in/x.tmp with origin a.xml becomes /in/a.xml. A path without a separator gets the
        // name appended directly.
        if (data.getType() == 1 || data.getType() == 4){
            String sep = "";
            String filePath = data.getFilePath();
            if (filePath.contains("/")){
                sep="/";
                filePath = filePath.substring(0,filePath.lastIndexOf("/"));
            }else if (filePath.contains("\\")){
                filePath = filePath.substring(0,filePath.lastIndexOf("\\"));
                sep = "\\";
            }
            data.setFilePath(filePath+sep+data.getOriginFileName());
        }

        //存入数据库
        downCascadeDAO.insertExchangeData(data);

        // data still holds the pre-move path after this call, so the later delete removes the
        // original file rather than the moved one.
        String targetPath = downCascadeDAO.moveDxpToCas(data.getFilePath(),newPath);

        //修改数据库路径
        downCascadeDAO.updateFilePath(data.getId(),targetPath);

        //删除原dxp文件
        downCascadeDAO.delDxpFile(data.getFilePath());

    }

}
