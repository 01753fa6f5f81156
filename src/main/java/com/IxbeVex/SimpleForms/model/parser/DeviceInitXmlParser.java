/*
 * Builds a device-initialisation model from a server XML element, turning absent tags into empty
 * strings, a missing server time into null, and any failure into a null result.
 */
package com.IxbeVex.SimpleForms.model.parser;

import com.IxbeVex.SimpleForms.model.DeviceInitModel;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;

import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public class DeviceInitXmlParser extends AbstractXmlParser<Element, DeviceInitModel> {

    /**
     * The extra args are ignored; every value comes from tags read through getTagValue.
     */
    @Override
    public DeviceInitModel parse(Element xmlElement, Object... args) {
        try {
            String deviceId = getTagValue("DeviceId",  xmlElement);
            String deviceName = getTagValue("DeviceName",  xmlElement);
            String deviceCode = getTagValue("DeviceCode",  xmlElement);

            deviceId = deviceId == null ? "" : deviceId;
            deviceName = deviceName == null ? "" : deviceName;
            deviceCode = deviceCode == null ? "" : deviceCode;

            String blockedStr = getTagValue("DeviceLocked",  xmlElement);
            String demoTempId = getTagValue("DemoTemplateId",  xmlElement);
            String demoTempDT;
            demoTempId = demoTempId == null ? "" : demoTempId;
            demoTempDT = getTagValue("DemoTemplateDT",  xmlElement);
            demoTempDT = demoTempDT == null ? "" : demoTempDT;

            //возвращаемые в Device поля
            String fixDemoTempId = getTagValue("fixDemoTemplateId",  xmlElement);
            String fixDemoTempDT = getTagValue("fixDemoTemplateDT",  xmlElement);
            // A present fix tag wins; otherwise the demo value, already defaulted to an empty
            // string, is kept, so neither setter below gets null.
            fixDemoTempId = fixDemoTempId != null ? fixDemoTempId : demoTempId;
            fixDemoTempDT = fixDemoTempDT != null ? fixDemoTempDT : demoTempDT;

            String message = getTagValue("DeviceMessage",  xmlElement);
            String servDT = getTagValue("ServerDateTime", xmlElement);
            String deviceNumber = getTagValue("DeviceNumber", xmlElement);
            Date serverDate = servDT != null ? DateMethods.parseDate(servDT) : null;

            Boolean isBlocked = false;
            // Only the exact, case-sensitive text True locks the device; true or 1 leave it
            // unlocked.
            if(blockedStr != null && blockedStr.equals("True"))
                isBlocked = true;

            message = message == null? "" : message;

            // Each call gets a fresh random id and the current local time alongside the server
            // time.
            DeviceInitModel result = new DeviceInitModel(
                    UUID.randomUUID().toString(),
                    deviceId,
                    deviceName,
                    deviceCode,
                    isBlocked,
                    message,
                    serverDate,
                    new Date());
            result.setDeviceNumber(deviceNumber != null ? deviceNumber : "");
            result.setDemoTemplateId(fixDemoTempId);
            result.setDemoTemplateDT(fixDemoTempDT);

            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }
}
