package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** Host stand-in: printing writes each record's fields, one JSON line each, to a file. */
public final class Printer {
    private Printer() {
    }

    /** Prints the records into the file folder; returns the file's URL. */
    public static String print(String entity, String template, Object[] ids) {
        StringBuilder text = new StringBuilder(entity + " " + template + "\n");
        for (DynamicObject obj : Data.load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(ids))) {
            text.append(Host.toJson(obj)).append('\n');
        }
        return Files.put("print/" + entity + "-" + Database.nextId() + ".pdf", text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
