// Part of the portal stand-in (see README): answers any interface of the portal (models, services,
// helpers) from a map of property values; setters write the map, everything else gets Java's default.
package portal.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Answers any interface by dynamic proxy: setters store their argument by property name,
 * no-argument getters return it, and other calls get zero, false, null or an empty collection,
 * where the portal's own objects compute or persist values.
 */
public class Beans implements InvocationHandler {

	protected final Map<String, Object> values = new HashMap<>();

	public static <T> T of(Class<T> type, Object... pairs) {
		return proxy(type, new Beans(), pairs);
	}

	public static <T> T proxy(Class<T> type, Beans handler, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			handler.values.put((String) pairs[i], pairs[i + 1]);
		}

		return type.cast(Proxy.newProxyInstance(Beans.class.getClassLoader(), new Class<?>[] {type}, handler));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		int count = args == null ? 0 : args.length;

		if (name.equals("equals") && count == 1) {
			return proxy == args[0];
		}
		else if (name.equals("hashCode") && count == 0) {
			return System.identityHashCode(proxy);
		}
		else if (name.equals("toString") && count == 0) {
			Map<String, Object> shown = new TreeMap<>(values);

			shown.keySet().removeIf(key -> key.contains("Password"));

			return proxy.getClass().getInterfaces()[0].getSimpleName() + shown;
		}

		String property = name.replaceFirst("^(get|set|is)(?=[A-Z])", "");

		if (name.startsWith("set") && count == 1) {
			values.put(property, args[0]);

			return null;
		}

		Object value = count == 0 ? values.get(property) : null;

		return value != null ? value : defaultValue(method.getReturnType());
	}

	static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		else if (type == char.class) {
			return '\0';
		}
		else if (type.isPrimitive() && type != void.class) {
			return type == long.class ? (Object) 0L : type == double.class ? (Object) 0.0 :
				type == float.class ? (Object) 0F : type == int.class ? (Object) 0 :
				type == short.class ? (Object) (short) 0 : (Object) (byte) 0;
		}
		else if (type == List.class) {
			return Collections.emptyList();
		}
		else if (type == Map.class) {
			return new HashMap<>();
		}
		else if (type == Set.class) {
			return Collections.emptySet();
		}

		return null;
	}
}
