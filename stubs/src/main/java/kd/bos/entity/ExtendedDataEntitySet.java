package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Host platform stand-in: the records a conversion made, by entity. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return extDataEntityMap.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
