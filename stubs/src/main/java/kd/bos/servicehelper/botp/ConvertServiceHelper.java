package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conversions;

/** Host platform stand-in: converts (pushes) source records to new, unsaved target bills by the conversion rule. */
public class ConvertServiceHelper {
    public static DynamicObject[] push(String sourceEntity, String targetEntity, DynamicObject[] sources) {
        return Conversions.push(sourceEntity, targetEntity, sources);
    }
}
