/*
 * Describes a call to an ISKSJObject method as a name, parameter types and arguments, bound to
 * JSON through JAXB field access. invoke resolves the method by reflection, converts each argument
 * to its declared type and calls it on the target passed in.
 */
package cft.isd.tools.json;

import com.taltavia.isd.sksj.api.ISKSJObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder={"methodName", "parameterTypes", "arguments"})
@XmlRootElement
public class SKSJMethod {

    @XmlElement(name = "name", required = true)
    private String methodName;

    @XmlElement(name = "types", required = true)
    private Class<?>[] parameterTypes;

    // Lax, mixed any-element content lets plain JSON text values arrive as Strings, which is why
    // invoke casts arguments to String for the converted types.
    @XmlAnyElement(lax=true)
    @XmlMixed
    private Object[] arguments;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public SKSJMethod() {
    }

    public SKSJMethod(String name, Class<?>[] types, Object... args) {
        this.methodName = name;
        this.parameterTypes = types;
        this.arguments = args;
    }

    public Object invoke(Object sksj) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Lookup runs before any conversion, so an unknown name or signature fails with
        // NoSuchMethodException; a null parameterTypes array finds a no-argument method.
        Method method = ISKSJObject.class.getMethod(methodName, parameterTypes);
        Object[] args = null;
		// With null types the args array stays null, which Method.invoke accepts for a method with
		// no parameters.
		if (parameterTypes != null) {
			args = new Object[parameterTypes.length];
			// arguments must have at least as many entries as parameterTypes, or indexing fails;
			// extra entries are ignored.
			for(int i = 0; i < parameterTypes.length; i++) {
				// Example: types {boolean.class, int.class} with arguments {"true", "42"} give
				// {Boolean.TRUE, 42}; any text other than "true" (ignoring case) gives false, and
				// non-numeric text for int throws NumberFormatException.
				if (parameterTypes[i].equals(boolean.class)) {
					boolean r = Boolean.valueOf((String) arguments[i]);
					args[i] = r;
				} else if (parameterTypes[i].equals(int.class)) {
					int r = Integer.parseInt((String) arguments[i]);
					args[i] = r;
				} else if (parameterTypes[i].equals(Long.class)) {
					Long r = Long.parseLong((String) arguments[i]);
					args[i] = r;
				} else if (parameterTypes[i].equals(String.class)) {
					String r = (String) arguments[i];
					args[i] = r;
				} else {
					args[i] = arguments[i];
				}
			}
		}

		return method.invoke(sksj, args);
	}

}
