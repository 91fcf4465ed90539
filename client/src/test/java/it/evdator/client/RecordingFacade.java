package it.evdator.client;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A GuiFacade that records each call as "name[args]"; consecutive writeText runs are kept apart. */
public class RecordingFacade {
    public final List<String> calls = new ArrayList<>();
    public boolean utf8 = true;
    public final GuiFacade facade = (GuiFacade) Proxy.newProxyInstance(
            GuiFacade.class.getClassLoader(), new Class<?>[] { GuiFacade.class },
            (proxy, m, args) -> {
                // The UTF-8 query is answered from the field and never recorded.
                if (m.getName().equals("doesServerSupportUTF8")) {
                    return utf8;
                }
                // No-argument calls show as name[], and array arguments are shown nested, as in
                // setMapData[[1, -1]].
                calls.add(m.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
                // Every other method returns null, so one with a primitive return type would throw
                // when null is unboxed.
                return null;
            });

    /** The recorded calls without dataParsed, joined by spaces. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (String c : calls) {
            if (!c.equals("dataParsed[]")) {
                sb.append(sb.length() > 0 ? " " : "").append(c);
            }
        }
        return sb.toString();
    }
}
