package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * Host stand-in: conversion (BOTP push) of source records to new target bills by the rule in
 * classpath botp/SOURCE-TARGET.txt: "map TARGETFIELD SOURCEFIELD" copies a value (ENTRY.FIELD into the
 * first row of that entry), "plugin CLASS"
 * names a convert plug-in, called at afterFieldMapping and afterConvert. Each source record makes
 * one target bill (not saved), its source rows in its ConvertSource; the link is kept as a
 * host_botplink.
 */
public final class Conversions {
    private Conversions() {
    }

    public static DynamicObject[] push(String source, String target, DynamicObject[] sources) {
        List<String[]> maps = new ArrayList<>();
        List<String> plugins = new ArrayList<>();
        String rule = "botp/" + source + "-" + target + ".txt";
        try (InputStream in = Conversions.class.getClassLoader().getResourceAsStream(rule)) {
            if (in == null) {
                throw new IllegalStateException("No conversion rule " + rule);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if ("map".equals(words[0])) {
                    maps.add(new String[]{words[1], words[2]});
                } else if ("plugin".equals(words[0])) {
                    plugins.add(words[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType srcType = Metadata.get(source);
        MainEntityType tgtType = Metadata.get(target);
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        DynamicObject[] targets = new DynamicObject[sources.length];
        List<DynamicObject> links = new ArrayList<>();
        for (int i = 0; i < sources.length; i++) {
            DynamicObject bill = new DynamicObject(tgtType);
            for (String[] map : maps) {
                int dot = map[0].indexOf('.');
                if (dot > 0) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(map[0].substring(0, dot));
                    (rows.isEmpty() ? rows.addNew() : rows.get(0)).set(map[0].substring(dot + 1), sources[i].get(map[1]));
                } else {
                    bill.set(map[0], sources[i].get(map[1]));
                }
            }
            bill.set("id", Database.nextId());
            ExtendedDataEntity extended = new ExtendedDataEntity(bill, i);
            extended.setValue("ConvertSource", Collections.singletonList(sources[i]));
            set.add(target, extended);
            targets[i] = bill;
            DynamicObject link = new DynamicObject(Metadata.get("host_botplink"));
            link.set("sourceentity", source);
            link.set("sourceid", sources[i].getPkValue());
            link.set("targetentity", target);
            link.set("targetid", bill.getPkValue());
            links.add(link);
        }
        Map<String, IDataEntityProperty> fldProperties = new HashMap<>();
        fldProperties.put("id", srcType.getProperty("id"));
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String plugin : plugins) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Operations.newInstance(plugin);
            plugIn.init(srcType, tgtType);
            plugIns.add(plugIn);
        }
        plugIns.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(set)));
        plugIns.forEach(p -> p.afterConvert(new AfterConvertEventArgs(set, fldProperties)));
        Data.save(links.toArray(new DynamicObject[0]));
        return targets;
    }
}
