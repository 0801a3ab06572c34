/*
 * Stand-in for the host platform's DispatchServiceHelper: a call to another application's
 * service goes to the replacement class host.services.<serviceName>, whose static method of the
 * given name takes the parameters.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            for (Method method : Class.forName("host.services." + serviceName).getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(null, params);
                }
            }
            throw new IllegalStateException(serviceName + "." + methodName + " not found");
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cloudId + "." + appId + "." + serviceName, e);
        }
    }
}
