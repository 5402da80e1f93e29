/*
 * Stand-in for psman.dbi.TimedDBI: times every call to the wrapped DBI, prints each and, when the
 * JVM exits, a report per method (sum, min, max, count, average in ms).
 */
package psman.dbi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

public class TimedDBI extends Forward {

  public TimedDBI(DBI dbi) {
    super(timed(dbi));
  }

  private static DBI timed(DBI dbi) {
    Map<String, long[]> notes = new TreeMap<>();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      synchronized (notes) {
        System.out.println("Report for: " + dbi + "\nDBI usage:\tsum ms\tmin ms\tmax ms\tcount\tavg ms");
        notes.forEach((k, n) -> System.out.println(k + "\t" + n[0] + "\t" + n[1] + "\t" + n[2] + "\t" + n[3] + "\t" + n[0] / n[3]));
      }
    }));
    return (DBI) Proxy.newProxyInstance(DBI.class.getClassLoader(), new Class<?>[] { DBI.class }, (p, m, a) -> {
      long s = System.currentTimeMillis();
      try {
        return m.invoke(dbi, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      } finally {
        s = System.currentTimeMillis() - s;
        String k = label(m);
        System.out.println(dbi + "#" + k + ": " + s + " ms");
        synchronized (notes) {
          long[] n = notes.computeIfAbsent(k, x -> new long[] { 0, Long.MAX_VALUE, 0, 0 });
          n[0] += s;
          n[1] = Math.min(n[1], s);
          n[2] = Math.max(n[2], s);
          n[3]++;
        }
      }
    });
  }

  private static String label(Method m) {
    StringBuilder sb = new StringBuilder(m.getName()).append('(');
    for (Class<?> c : m.getParameterTypes()) sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(c.getSimpleName());
    return sb.append(')').toString();
  }
}
