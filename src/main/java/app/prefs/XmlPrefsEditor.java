/*
 * Implements SharedPreferences.Editor over an entry map and persists it as an XML file in the
 * shared-prefs directory from StorageDirs. put, remove and clear change the map passed to the
 * constructor at once, with nothing staged. apply and commit then each copy the map and hand that
 * copy to one shared writer thread, so writes run in submission order. writePrefsFile builds a map
 * document from the copy and writes it to a temporary file, then renames it over the target.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlPrefsEditor implements SharedPreferences.Editor {

    // ── 共享后台写线程（单线程）──
    public static final ExecutorService writeExecutor =
            Executors.newSingleThreadExecutor(r -> newSaveThread(r));

    public final Context context;
    public final String fileName;
    /**
     * snapshotEntries locks on this map while copying it.
     */
    public final Map entries;

    public XmlPrefsEditor(Context context, String fileName, Map<String, PrefEntry> entries) {
        this.context = context;
        this.fileName = fileName;
        this.entries = entries;
    }

    // ── 守护写线程 ──
    public static Thread newSaveThread(Runnable r) {
        Thread t = new Thread(r, "SPSave");
        // As a daemon, this thread does not keep the process alive, so a queued apply can be lost
        // at shutdown.
        t.setDaemon(true);
        return t;
    }

    // ── 创建快照 ──
    public final Map snapshotEntries() {
        synchronized (entries) {
            // The LinkedHashMap copy keeps insertion order, so elements are written in the order
            // the snapshot iterated.
            return new LinkedHashMap<>(entries);
        }
    }

    // ── 写 XML ──
    public final boolean writeXmlFile(File file, Document document, OutputFormat format) {
        XMLWriter writer = null;
        try {
            writer = new XMLWriter(new FileWriter(file), format);
            writer.write(document);
            writer.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException e) {}
            }
        }
    }

    // ── apply: 后台异步 ──
    @Override
    public void apply() {
        // The copy is taken on the calling thread, so later puts do not leak into this write.
        final Map snapshot = snapshotEntries();
        writeExecutor.execute(() -> saveSnapshot(snapshot));
    }

    // ── clear ──
    @Override
    public SharedPreferences.Editor clear() {
        entries.clear();
        return this;
    }

    // ── commit: 同步阻塞（在写线程上按顺序执行并等待结果）──
    @Override
    public boolean commit() {
        final Map snapshot = snapshotEntries();
        try {
            // Blocks the caller until the writer thread has run every earlier task and this one,
            // then returns its result.
            return writeExecutor.submit(() -> writePrefsFile(snapshot)).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ── 后台写（apply）──
    public final void saveSnapshot(Map snapshot) {
        writePrefsFile(snapshot);
    }

    // ── 核心写方法 ──
    public final boolean writePrefsFile(Map snapshot) {
        Document document = DocumentHelper.createDocument();
        document.addElement("map");

        Element root = document.getRootElement();
        // Keys and values below all pass through XmlPreferences.encodeValue, and this attribute
        // marks the file as written that way.
        root.addAttribute("encode", "true");

        for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
            PrefEntry prefEntry = (PrefEntry) entry.getValue();
            if (prefEntry == null) continue;

            String type = prefEntry.getType();
            // The element name is the entry's type. For example, putInt("n", 5) becomes an int
            // element with name and value attributes holding the encoded "n" and "5".
            Element element = root.addElement(type)
                    .addAttribute("name", XmlPreferences.encodeValue((String) entry.getKey()));

            // A set stores one string child per member, a string stores its text as element
            // content, and every other type uses a value attribute.
            if ("set".equals(type)) {
                Set stringSet = prefEntry.getStringSet();
                if (stringSet != null) {
                    for (String s : (Set<String>) stringSet) {
                        element.addElement("string").addText(XmlPreferences.encodeValue(s));
                    }
                }
            } else if ("string".equals(type)) {
                element.setText(XmlPreferences.encodeValue(prefEntry.getValue()));
            } else {
                element.addAttribute("value", XmlPreferences.encodeValue(prefEntry.getValue()));
            }
        }

        File dir = StorageDirs.getSharedPrefsDir(context);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        File targetFile = new File(dir, fileName + ".xml");
        File tempFile = new File(dir, fileName + ".xml.tmp");
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        format.setNewLineAfterDeclaration(false);

        // Writing to the temporary file first means a failed write returns false without touching
        // the existing target.
        if (!writeXmlFile(tempFile, document, format)) {
            return false;
        }

        // 用临时文件替换目标文件，重命名失败时直接写目标文件
        if (targetFile.exists()) {
            targetFile.delete();
        }
        // If the rename fails after the target was deleted, the document is written straight to
        // the target so the data still lands.
        if (!tempFile.renameTo(targetFile)) {
            return writeXmlFile(targetFile, document, format);
        }
        return true;
    }

    // ── put 系列 ──
    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        // Numbers and booleans are stored as their String.valueOf text. For example, putFloat with
        // 1.5f stores "1.5".
        entries.put(key, new PrefEntry("boolean", String.valueOf(value), null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        entries.put(key, new PrefEntry("float", String.valueOf(value), null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        entries.put(key, new PrefEntry("int", String.valueOf(value), null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        entries.put(key, new PrefEntry("long", String.valueOf(value), null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        // A null string is stored as an empty string, not removed.
        entries.put(key, new PrefEntry("string", value != null ? value : "", null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set values) {
        // A null set is stored as an empty set.
        entries.put(key, new PrefEntry("set", null, values != null ? values : new HashSet<>()));
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        entries.remove(key);
        return this;
    }
}
