/*
 * Logs the target data packages twice during a conversion: once after field mapping and once after
 * the conversion finishes. Each pass is tagged with its stage text. For every entity key and
 * package, it writes the whole record, then one line per organization-typed property with its
 * name, display name and value. A package with no data gets a short note instead.
 */
package kd.tmc.bei.business.convert;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * description:botp上下游单据转换插件，记录日志
 * Diagnostic plugin: it only logs the target data packages and never changes them.
 */
public class BotpMonitorPlugin extends AbstractConvertPlugIn {
    private static final Log log = LogFactory.getLog(BotpMonitorPlugin.class);
    /**
     * Stage labels passed to buildLog so the two passes can be told apart in the log.
     */
    private final String fieldMappingDesc = "目标字段赋值完毕后";
    private final String convertDesc = "单据转换完毕后";

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        this.buildLog(targetExtDataEntitySet, fieldMappingDesc);
    }

    private void buildLog(ExtendedDataEntitySet targetExtDataEntitySet, String description) {
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = targetExtDataEntitySet.getExtDataEntityMap();
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : extDataEntityMap.entrySet()) {
            List<ExtendedDataEntity> extendedDataEntities = entry.getValue();
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // Skips the property scan so a package without data is never dereferenced.
                if (dataEntity == null) {
                    log.info("{}，没有生成数据包", description);
                    continue;
                }
                log.info("{}，实体编码为{}的数据内容为：{}", description, entry.getKey(), dataEntity.toString());
                DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
                DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
                for (IDataEntityProperty property : properties) {
                    // Only organization properties are logged field by field; every other field
                    // appears only in the full record dump above.
                    if (property instanceof OrgProp) {
                        String propId = property.getName();
                        log.info(description + "，" + propId + property.getDisplayName() + "字段的值为：" + dataEntity.get(propId));
                    }
                }
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        this.buildLog(targetExtDataEntitySet, convertDesc);

    }
}
