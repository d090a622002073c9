/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos): its console runner, the program's start.
 * It opens a new bill of the form named first, with the store holding the preset data and the data
 * files named after it, then reads commands, one a line (see the README), and prints what the form shows.
 */
package kd.bos.form;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FormRunner {

    private final String formKey;
    private final PrintStream out;
    private FormView view;

    public FormRunner(String formKey, PrintStream out) throws ReflectiveOperationException {
        this.formKey = formKey;
        this.out = out;
        view = new FormView(formKey, null, out);
    }

    /**
     * Fills the store with the preset data and the data files, then opens a new bill of the form.
     */
    public static FormRunner start(PrintStream out, String formKey, String... dataFiles) throws IOException, ReflectiveOperationException {
        DataStore.clear();
        try (Reader preset = new InputStreamReader(FormRunner.class.getClassLoader().getResourceAsStream("data/preset.json"), StandardCharsets.UTF_8)) {
            DataStore.load(preset);
        }
        for (String file : dataFiles) {
            try (Reader data = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                DataStore.load(data);
            }
        }
        return new FormRunner(formKey, out);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        FormRunner runner = start(out, args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                runner.run(line.trim());
            }
        }
    }

    public void run(String line) throws ReflectiveOperationException {
        out.println("> " + line);
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "set":
            case "f7":
                if (words.length < (words[0].equals("set") ? 3 : 2)) {
                    out.println("refused: " + words[0] + " needs a field" + (words[0].equals("set") ? " and a value" : ""));
                } else {
                    edit(words);
                }
                break;
            case "select":
                int[] rows = Arrays.stream(words[2].split(",")).mapToInt(Integer::parseInt).toArray();
                int size = view.getModel().getEntryEntity(words[1]).size();
                if (Arrays.stream(rows).anyMatch(row -> row >= size)) {
                    out.println("refused: " + words[1] + " has " + size + " rows");
                } else {
                    ((EntryGrid) view.getControl(words[1])).selectRows(rows);
                }
                break;
            case "click":
                if (!view.form.getAsJsonObject("buttons").has(words[1])) {
                    out.println("refused: no button " + words[1]);
                } else if (view.isHidden(words[1]) || view.isLocked(words[1], -1)) {
                    out.println("refused: " + words[1] + " is " + (view.isHidden(words[1]) ? "hidden" : "locked"));
                } else {
                    view.click(words[1]);
                }
                break;
            case "show":
                show();
                break;
            case "save":
                DynamicObject saved = view.getModel().getDataEntity().copy();
                DataStore.save(saved);
                view.getModel().getDataEntity().set("id", saved.getPkValue());
                out.println("saved " + saved.getPkValue());
                break;
            case "open":
                DynamicObject bill = DataStore.find(formKey, words[1]);
                if (bill == null) {
                    out.println("refused: no saved bill " + words[1]);
                } else {
                    view = new FormView(formKey, bill.copy(), out);
                }
                break;
            case "new":
                view = new FormView(formKey, null, out);
                break;
            default:
                out.println("refused: unknown command " + words[0]);
        }
    }

    /**
     * set FIELD VALUE [ROW] and f7 FIELD [ROW]: a field of the header, or of an entry's row (default: the current one).
     */
    private void edit(String[] words) {
        DataModel model = view.getModel();
        String key = words[1];
        DynamicProperty p = model.getProperty(key);
        if (p == null || "entry".equals(p.getKind())) {
            out.println("refused: no field " + key);
            return;
        }
        String entry = model.getEntryKey(key);
        int end = words.length;
        int row = -1;
        if (entry != null) {
            boolean rowGiven = words.length > (words[0].equals("set") ? 3 : 2) && words[end - 1].matches("\\d+");
            row = rowGiven ? Integer.parseInt(words[--end]) : model.getCurrentRow(entry);
            if (row < 0 || row >= model.getEntryEntity(entry).size()) {
                out.println("refused: " + entry + " has no row " + row);
                return;
            }
        }
        if (view.isHidden(key) || view.isLocked(key, row)) {
            out.println("refused: " + key + " is " + (view.isHidden(key) ? "hidden" : "locked"));
            return;
        }
        if (words[0].equals("f7")) {
            if (entry != null) {
                model.setCurrentRow(entry, row);
            }
            List<DynamicObject> records = view.f7(key, row);
            out.println("f7 " + key + ": " + (records.isEmpty() ? "(none)"
                    : records.stream().map(r -> r.getString("number")).collect(Collectors.joining(" "))));
            return;
        }
        String text = String.join(" ", Arrays.copyOfRange(words, 2, end));
        Object value;
        try {
            value = p.convert(parse(p, text));
        } catch (IllegalArgumentException e) {
            out.println("refused: " + e.getMessage());
            return;
        }
        if (entry == null) {
            model.setValue(key, value);
        } else {
            model.setCurrentRow(entry, row);
            model.setValue(key, value, row);
        }
    }

    private Object parse(DynamicProperty p, String text) {
        if ("-".equals(text)) {
            return null;
        }
        if ("basedata".equals(p.getKind())) {
            return record(p.getRefEntity(), text);
        }
        if ("mulbasedata".equals(p.getKind())) {
            List<Object> records = new ArrayList<>();
            for (String number : text.split(",")) {
                records.add(record(p.getRefEntity(), number));
            }
            return records;
        }
        if (("decimal".equals(p.getKind()) || "integer".equals(p.getKind())) && !text.matches("-?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("not a number: " + text);
        }
        return text;
    }

    private static DynamicObject record(String entity, String numberOrId) {
        List<DynamicObject> records = DataStore.query(entity, new QFilter("number", QCP.equals, numberOrId).toArray());
        DynamicObject record = records.isEmpty() ? DataStore.find(entity, numberOrId) : records.get(0);
        if (record == null) {
            throw new IllegalArgumentException("no " + entity + " numbered " + numberOrId);
        }
        return record;
    }

    private void show() {
        DynamicObject bill = view.getModel().getDataEntity();
        out.println("header:" + values(bill));
        for (DynamicProperty p : bill.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    out.println(p.getName() + "[" + i + "]:" + values(rows.get(i)));
                }
            }
        }
        print("locked:", falseKeys(view.enabled));
        for (DynamicProperty p : bill.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, Boolean> cells = view.cellEnabled.get(rows.get(i));
                    print("locked " + p.getName() + "[" + i + "]:", cells == null ? "" : falseKeys(cells));
                }
            }
        }
        print("hidden:", falseKeys(view.visible));
        print("required:", String.join(" ", view.mustInput).trim());
        view.columnProperties.forEach((key, value) -> out.println("column " + key + ": " + value));
    }

    private void print(String label, String keys) {
        if (!keys.isEmpty()) {
            out.println(label + " " + keys);
        }
    }

    private static String falseKeys(Map<String, Boolean> states) {
        return states.entrySet().stream().filter(s -> !s.getValue()).map(Map.Entry::getKey).collect(Collectors.joining(" "));
    }

    /**
     * " KEY=VALUE" for each value that is not empty; a basedata as its number.
     */
    private static String values(DynamicObject obj) {
        StringBuilder text = new StringBuilder();
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || "entry".equals(p.getKind())) {
                continue;
            }
            Object v = obj.get(p.getName());
            String shown;
            if (v instanceof BigDecimal) {
                shown = ((BigDecimal) v).signum() == 0 ? "" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
            } else if (v instanceof Date) {
                shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof DynamicObject) {
                shown = ((DynamicObject) v).getString("number");
            } else if (v instanceof DynamicObjectCollection) {
                shown = ((DynamicObjectCollection) v).stream().map(r -> r.getDynamicObject(1).getString("number")).collect(Collectors.joining(","));
            } else {
                shown = v == null || Boolean.FALSE.equals(v) || Integer.valueOf(0).equals(v) ? "" : v.toString();
            }
            if (!shown.isEmpty()) {
                text.append(' ').append(p.getName()).append('=').append(shown);
            }
        }
        return text.toString();
    }
}
