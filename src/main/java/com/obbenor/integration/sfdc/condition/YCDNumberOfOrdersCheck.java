/*
 * Acts as a dynamic condition that answers true only when the input XML holds two or more Order
 * elements found by tag name under its root, and false otherwise. The timer begun on entry is
 * closed in the finally block on both return paths.
 */
package com.obbenor.integration.sfdc.condition;

import com.yantra.ycp.japi.YCPDynamicConditionEx;
import com.yantra.yfc.dom.YFCDocument;
import com.yantra.yfc.dom.YFCElement;
import com.yantra.yfc.dom.YFCNodeList;
import com.yantra.yfc.log.YFCLogCategory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.Map;

import org.w3c.dom.Document;

public class YCDNumberOfOrdersCheck implements YCPDynamicConditionEx {
    
    private static YFCLogCategory cat = YFCLogCategory.instance(YCDNumberOfOrdersCheck.class.getName());


    @Override
    public boolean evaluateCondition(YFSEnvironment env, String name, Map mapData, Document doc) {
        
        cat.beginTimer("evaluateCondition");
        
        try{
            // Get xml
            YFCDocument inDoc = YFCDocument.getDocumentFor(doc);
            YFCElement inElem = inDoc.getDocumentElement();
            // The count of these elements alone decides the answer: 0 or 1 gives false, and 2 or
            // more gives true.
            YFCNodeList<YFCElement> elemList = inElem.getElementsByTagName("Order");
            if(cat.isDebugEnabled()){
                cat.debug("Input xml is : " + inDoc.toString());
            }
            // true only when the input holds more than one Order
            if(elemList.getLength()<=1){
                return false;
            }else{
                return true;
            }
        }finally{
            cat.endTimer("evaluateCondition");
        }
        
    }

    /**
     * No properties are read, so the configured map has no effect on the result.
     */
    @Override
    public void setProperties(Map props) {
    }
}
