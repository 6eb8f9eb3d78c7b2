package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

/**
 * Host stand-in: reads every classpath file metadata/*.txt into entity types. Format (README):
 * <pre>
 * entity NUMBER TABLE [text]   starts an entity (text: keyed by its number, not by a long)
 * operations NUMBER            adds operations to an entity of another file
 * NAME KIND [REFENTITY]        a field (text long int decimal date datetime bool basedata mulbasedata)
 * entry NAME TABLE             an entry; the indented lines under it are its fields
 * op KEY TYPE SERVICE|- [VALIDATOR ...]
 * </pre>
 */
public final class Metadata {
    private static Map<String, MainEntityType> types;

    private Metadata() {
    }

    public static synchronized MainEntityType get(String number) {
        MainEntityType type = all().get(number);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + number);
        }
        return type;
    }

    public static synchronized boolean exists(String number) {
        return all().containsKey(number);
    }

    public static synchronized Collection<MainEntityType> types() {
        return all().values();
    }

    private static Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> read = new LinkedHashMap<>();
            Map<String, java.util.List<String>> pendingOps = new LinkedHashMap<>();
            try {
                Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".txt"));
                    if (files == null) {
                        continue;
                    }
                    Arrays.sort(files);
                    for (File file : files) {
                        parse(file, read, pendingOps);
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            pendingOps.forEach((number, lines) -> lines.forEach(line -> addOperation(read.get(number), line)));
            types = read;
        }
        return types;
    }

    private static void parse(File file, Map<String, MainEntityType> read, Map<String, java.util.List<String>> pendingOps)
            throws IOException {
        Deque<DynamicObjectType> levels = new ArrayDeque<>();
        String extended = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                String[] words = trimmed.split("\\s+");
                int depth = (line.length() - line.replaceAll("^\\s+", "").length()) / 2;
                if ("entity".equals(words[0])) {
                    MainEntityType type = new MainEntityType(words[1], words[2]);
                    type.registerProperty(new DynamicProperty("id", words.length > 3 ? words[3] : "long"));
                    read.put(words[1], type);
                    levels.clear();
                    levels.push(type);
                    extended = null;
                } else if ("operations".equals(words[0])) {
                    extended = words[1];
                } else if ("op".equals(words[0])) {
                    pendingOps.computeIfAbsent(extended != null ? extended : levels.getLast().getName(),
                            k -> new ArrayList<>()).add(trimmed);
                } else {
                    while (levels.size() > depth + 1) {
                        levels.pop();
                    }
                    DynamicObjectType owner = levels.peek();
                    if ("entry".equals(words[0])) {
                        DynamicObjectType entryType = new DynamicObjectType(words[1], words[2]);
                        entryType.registerProperty(new DynamicProperty("id", "long"));
                        entryType.registerProperty(new DynamicProperty("seq", "int"));
                        entryType.setParent(owner);
                        owner.registerProperty(new EntryProp(words[1], entryType));
                        levels.push(entryType);
                    } else {
                        owner.registerProperty(property(words));
                    }
                }
            }
        }
    }

    private static DynamicProperty property(String[] words) {
        switch (words[1]) {
            case "basedata": return "bos_org".equals(words[2]) ? new OrgProp(words[0]) : new BasedataProp(words[0], words[2]);
            case "mulbasedata": return new MulBasedataProp(words[0], words[2]);
            case "date": return new DateProp(words[0]);
            case "datetime": return new DateTimeProp(words[0]);
            default: return new DynamicProperty(words[0], words[1]);
        }
    }

    private static void addOperation(MainEntityType type, String line) {
        String[] words = line.split("\\s+");
        String service = words.length > 3 && !"-".equals(words[3]) ? words[3] : null;
        java.util.List<String> validators = words.length > 4
                ? Arrays.asList(Arrays.copyOfRange(words, 4, words.length)) : new ArrayList<>();
        type.getOperations().put(words[1], new Operation(words[1], words[2], service, validators));
    }
}
