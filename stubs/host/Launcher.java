/*
 * Host stand-in: the launcher does the host platform's part. It loads bills and basedata from a
 * JSON data file into the in-memory store, runs an operation through the plug-ins registered in
 * plugins.json, and prints the result per bill and every record that changed.
 *
 *   host.Launcher <data.json> op <entity> <operation> <bill numbers...> [name=value options...]
 *   host.Launcher <data.json> push <source entity> <target entity> <bill numbers...> [draw=<target bill number>] [name=value...]
 *   host.Launcher <data.json> event <event plug-in class or event number> <payload json | @payload file>
 *   host.Launcher <data.json> import <entity> <file.json>
 *
 * A push prints the target bills it built, or why it built none; with draw= the rows are drawn into
 * that target bill.
 */
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * Loads the data file into Store and keeps a text dump of every record. It then runs one op, push,
 * event or import command and prints the events raised, each record whose text differs from the
 * dump, and each id no longer stored.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        if (args.length < 4 || !"op".equals(args[1]) && !"push".equals(args[1]) && !"event".equals(args[1]) && !"import".equals(args[1])) {
            out.println("usage: <data.json> op <entity> <operation> <bill numbers...> [name=value...]");
            out.println("       <data.json> push <source entity> <target entity> <bill numbers...> [draw=<target bill number>] [name=value...]");
            out.println("       <data.json> event <event plug-in class or event number> <payload json | @payload file>");
            out.println("       <data.json> import <entity> <file.json>");
            System.exit(2);
        }
        // The dump is taken after loading, so the loaded records themselves are not reported as
        // changed.
        Store.load(read(args[0]));
        Map<String, Map<Object, String>> before = Store.dump();
        switch (args[1]) {
            case "push":
                push(out, args);
                break;
            case "import":
                for (String line : Imports.run(args[2], JSON.parseArray(read(args[3])))) {
                    out.println(line);
                }
                break;
            case "event":
                event(out, args[2], args[3].startsWith("@") ? read(args[3].substring(1)) : args[3]);
                break;
            default:
                op(out, args);
                break;
        }
        printChanges(out, before, Store.dump());
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static void op(PrintStream out, String[] args) {
        OperateOption option = OperateOption.create();
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                // An argument with an equals sign after its first character is an option. Any
                // other argument is looked up as a bill number, and an unknown one throws before
                // the operation runs.
                bills.add(find(args[2], args[i]));
            }
        }
        OperationResult result = Operations.execute(args[3], args[2], bills.toArray(new DynamicObject[0]), option);
        out.println(args[3] + " " + args[2] + ": " + (result.isSuccess() ? "success" : "failed") + (result.getMessage().isEmpty() ? "" : ": " + result.getMessage()));
        for (DynamicObject bill : bills) {
            boolean ok = result.getSuccessPkIds().contains(bill.getPkValue());
            out.println("  " + bill.getString("billno") + ": " + (ok ? "accepted" : "rejected"));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                // Messages are matched to a bill by primary key, so a message whose pk is null
                // prints under no bill.
                if (bill.getPkValue().equals(info.getPkValue())) {
                    out.println("    " + info.getMessage());
                }
            }
        }
    }

    private static void push(PrintStream out, String[] args) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(args[2]);
        pushArgs.setTargetEntityNumber(args[3]);
        DynamicObject drawTarget = null;
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            if (args[i].startsWith("draw=")) {
                drawTarget = find(args[3], args[i].substring(5));
            } else if (args[i].contains("=")) {
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                pushArgs.getSelectedRows().add(new ListSelectedRow(find(args[2], args[i]).getPkValue()));
            }
        }
        ConvertOperationResult result;
        try {
            result = Conversions.convert(pushArgs, drawTarget, option);
        } catch (KDException e) {
            out.println("push " + args[2] + " -> " + args[3] + ": failed: " + e.getMessage());
            return;
        }
        out.println("push " + args[2] + " -> " + args[3] + ": " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
        for (SourceBillReport report : result.getBillReports()) {
            if (!report.isSuccess()) {
                out.println("  " + report.getFailMessage());
            }
        }
        for (DynamicObject target : result.getTargets()) {
            out.println("target " + args[3] + " " + JSON.toJSONString(Store.plain(target), true));
        }
    }

    /** A class name is the subscriber to hand the payload to; anything else is an event number to raise. */
    private static void event(PrintStream out, String handler, String payload) {
        Object plugin;
        try {
            // Only a missing class turns the argument into an event number; a class that exists
            // but cannot be built throws.
            plugin = Class.forName(handler).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Events.raise(handler, payload);
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(handler, e);
        }
        try {
            out.println("event handled by " + handler + ": " + Events.deliver((IEventServicePlugin) plugin, handler, payload));
        } catch (RuntimeException e) {
            out.println("event failed: " + e.getMessage());
        }
    }

    private static DynamicObject find(String entity, String number) {
        for (DynamicObject rec : Store.readAll(entity)) {
            if (number.equals(rec.getString("billno")) || number.equals(rec.getString("number"))) {
                return rec;
            }
        }
        throw new IllegalArgumentException(entity + " has no bill " + number);
    }

    private static void printChanges(PrintStream out, Map<String, Map<Object, String>> before, Map<String, Map<Object, String>> after) {
        for (String[] event : Events.take()) {
            out.println("event " + event[0] + " " + event[1]);
        }
        for (Map.Entry<String, Map<Object, String>> table : after.entrySet()) {
            Map<Object, String> old = before.get(table.getKey());
            for (Map.Entry<Object, String> rec : table.getValue().entrySet()) {
                if (old == null || !rec.getValue().equals(old.get(rec.getKey()))) {
                    out.println("changed " + table.getKey() + " " + JSON.toJSONString(JSON.parseObject(rec.getValue(), Feature.OrderedField), true));
                }
            }
            for (Object id : old == null ? new ArrayList<>() : old.keySet()) {
                if (!table.getValue().containsKey(id)) {
                    out.println("deleted " + table.getKey() + " " + id);
                }
            }
        }
    }
}
