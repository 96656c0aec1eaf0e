// Stand-in for the maker's attachment library (main.java.com.mz_map_adjunct, not served by any registry): the
// attachment registry, kept in memory for the running process.
package main.java.com.mz_map_adjunct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdjunctManager {
    private static final AdjunctManager instance = new AdjunctManager();
    private static final Pattern GUID_CLAUSE = Pattern.compile("MAIN_BODY_GUID\\s*=\\s*'((?:[^']|'')*)'");
    private final List<Adjunct> adjuncts = new ArrayList<Adjunct>();

    public static AdjunctManager getInstance() {
        return instance;
    }

    public synchronized void add(Adjunct adjunct) {
        adjuncts.add(adjunct);
    }

    /** The attachments matching a "MAIN_BODY_GUID = '...'" condition, in the order they were added. */
    public synchronized ArrayList<Adjunct> query(String where) {
        ArrayList<Adjunct> result = new ArrayList<Adjunct>();
        Matcher m = GUID_CLAUSE.matcher(where == null ? "" : where);
        String guid = m.find() ? m.group(1).replace("''", "'") : null;
        for (Adjunct adjunct : adjuncts) {
            if (guid == null || guid.equals(adjunct.getMainBodyGuid())) {
                result.add(adjunct);
            }
        }
        return result;
    }
}
