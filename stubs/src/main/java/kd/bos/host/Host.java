package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

/**
 * Host stand-in: the launcher behind bin/host. Commands: load FILE.json, op ENTITY OPKEY ID...
 * [name=value ...], task CLASS [name=value ...], call CLASS METHOD ARG..., show ENTITY
 * [field=value ...]. Each returns the text it prints. An IFormView parameter of a called method gets a
 * HostFormView, whose actions are printed after the result.
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: bin/host load FILE.json | op ENTITY OPKEY ID... [name=value ...] | "
                    + "task CLASS [name=value ...] | call CLASS METHOD ARG... | show ENTITY [field=value ...]");
            System.exit(2);
        }
        System.out.print(run(args));
        System.exit(0);
    }

    /** Runs one command and waits for the tasks it started on the thread pools. */
    public static String run(String... args) throws Exception {
        String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
        String out;
        switch (args[0]) {
            case "load": out = load(new String(Files.readAllBytes(Paths.get(rest[0])), StandardCharsets.UTF_8)); break;
            case "op": out = op(rest); break;
            case "task": out = task(rest); break;
            case "call":
                // the image scanning system's web service, when its port is set
                kd.bos.host.service.imgsys.ScanServer.startIfSet();
                out = call(rest);
                break;
            case "show": out = show(rest); break;
            default: throw new IllegalArgumentException("Unknown command " + args[0]);
        }
        ThreadPools.awaitTasks();
        return out;
    }

    /** Puts the records of a JSON object {entity: [record, ...]} into the database. */
    public static String load(String json) {
        StringBuilder out = new StringBuilder();
        JSONObject data = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            List<DynamicObject> records = new ArrayList<>();
            for (Object record : (JSONArray) entity.getValue()) {
                records.add(fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity.getKey())), (JSONObject) record));
            }
            Data.save(records.toArray(new DynamicObject[0]));
            out.append("loaded ").append(records.size()).append(' ').append(entity.getKey()).append('\n');
        }
        return out.toString();
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(field.getKey());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection links = obj.getDynamicObjectCollection(prop.getName());
                for (Object id : (JSONArray) field.getValue()) {
                    links.addNew().set("fbasedataid", id);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    private static String op(String[] args) {
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].contains("=")) {
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                ids.add(Long.parseLong(args[i]));
            }
        }
        OperationResult result = Operations.execute(args[1], args[0], ids.toArray(), option);
        StringBuilder out = new StringBuilder();
        out.append("success: ").append(result.isSuccess()).append('\n');
        out.append("successPkIds: ").append(result.getSuccessPkIds()).append('\n');
        if (result.getMessage() != null) {
            out.append("message: ").append(result.getMessage()).append('\n');
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.append("error ").append(info.getPkValue()).append(": ").append(info.getMessage()).append('\n');
        }
        List<Object> shown = new ArrayList<>(ids);
        result.getSuccessPkIds().stream().filter(id -> !shown.contains(id)).forEach(shown::add);
        for (DynamicObject obj : Data.load(EntityMetadataCache.getDataEntityType(args[0]), shown)) {
            out.append(toJson(obj)).append('\n');
        }
        return out.toString();
    }

    private static String task(String[] args) throws ReflectiveOperationException {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String value = args[i].substring(args[i].indexOf('=') + 1);
            // a value written as a JSON array [..] is that list
            params.put(args[i].substring(0, args[i].indexOf('=')), value.startsWith("[") ? JSON.parseArray(value) : value);
        }
        AbstractTask task = (AbstractTask) Operations.newInstance(args[0]);
        task.setTaskId(String.valueOf(Database.nextId()));
        task.execute(RequestContext.get(), params);
        return "task " + args[0] + " done\n";
    }

    private static String call(String[] args) throws ReflectiveOperationException {
        Class<?> type = Class.forName(args[0]);
        int count = args.length - 2;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(args[1]) || method.getParameterCount() != count) {
                continue;
            }
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = argument(args[i + 2], method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                Method getInstance = null;
                try {
                    getInstance = type.getMethod("getInstance");
                } catch (NoSuchMethodException e) {
                    target = type.getDeclaredConstructor().newInstance();
                }
                if (getInstance != null) {
                    target = getInstance.invoke(null);
                }
            }
            Object returned = method.invoke(target, values);
            StringBuilder out = new StringBuilder(returned instanceof DynamicObject ? toJson((DynamicObject) returned)
                    : returned instanceof String ? (String) returned
                    : JSON.toJSONString(returned, SerializerFeature.WriteDateUseDateFormat)).append('\n');
            for (Object value : values) {
                if (value instanceof HostFormView) {
                    ((HostFormView) value).getActions().forEach(a -> out.append(a).append('\n'));
                }
            }
            return out.toString();
        }
        throw new IllegalArgumentException("No public method " + args[1] + " with " + count + " arguments in " + args[0]);
    }

    /** ENTITY:ID is that record; else the text as the parameter type takes it. */
    private static Object argument(String text, Class<?> type, java.lang.reflect.Type generic) {
        int colon = text.indexOf(':');
        if (colon > 0 && Metadata.exists(text.substring(0, colon))) {
            return Data.loadReference(text.substring(0, colon), text.substring(colon + 1));
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == kd.bos.form.IFormView.class) {
            return new HostFormView();
        }
        if (type == Date.class) {
            return Data.convertValue("date", text);
        }
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == java.io.InputStream.class) {
            // a file path: that file's content
            return new java.io.ByteArrayInputStream(readFile(text));
        }
        // JSON; a record inside it is written "ENTITY:ID"
        com.alibaba.fastjson.parser.ParserConfig config = new com.alibaba.fastjson.parser.ParserConfig();
        config.putDeserializer(DynamicObject.class, new com.alibaba.fastjson.parser.deserializer.ObjectDeserializer() {
            @SuppressWarnings("unchecked")
            public <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, java.lang.reflect.Type t, Object field) {
                String ref = parser.parseObject(String.class);
                return (T) Data.loadReference(ref.substring(0, ref.indexOf(':')), ref.substring(ref.indexOf(':') + 1));
            }

            public int getFastMatchToken() {
                return com.alibaba.fastjson.parser.JSONToken.LITERAL_STRING;
            }
        });
        return JSON.parseObject(text, generic, config);
    }

    private static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String show(String[] args) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            filters.add(new QFilter(args[i].substring(0, args[i].indexOf('=')), "=", args[i].substring(args[i].indexOf('=') + 1)));
        }
        StringBuilder out = new StringBuilder();
        for (DynamicObject obj : Query.find(args[0], filters.toArray(new QFilter[0]))) {
            out.append(toJson(obj)).append('\n');
        }
        return out.toString();
    }

    public static String toJson(DynamicObject obj) {
        return JSON.toJSONString(toMap(obj));
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (prop instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                obj.getDynamicObjectCollection(prop.getName()).forEach(row -> rows.add(toMap(row)));
                map.put(prop.getName(), rows);
            } else if (prop instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                obj.getDynamicObjectCollection(prop.getName()).forEach(link -> ids.add(link.getLong("fbasedataid")));
                map.put(prop.getName(), ids);
            } else if (prop instanceof BasedataProp) {
                map.put(prop.getName(), obj.get(prop.getName() + "_id"));
            } else {
                Object value = obj.get(prop);
                if (value instanceof Date) {
                    value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                } else if (value instanceof BigDecimal) {
                    value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
                map.put(prop.getName(), value);
            }
        }
        return map;
    }

}
