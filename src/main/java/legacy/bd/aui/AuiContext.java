/*
 * Holds named evaluation nodes in a chain of scopes and invokes action methods with node values as
 * arguments. get checks this scope first and then each parent in turn, so a key in a child shadows
 * the same key in a parent. It throws IllegalArgumentException when no scope has the key.
 */
package legacy.bd.aui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AuiContext {

  private AuiContext parent;

  private Map<String, EvaluationNode> nodes;

  public AuiContext(AuiContext parent) {
    this.parent = parent;
    nodes = new HashMap<String, EvaluationNode>();
  }

  /**
   * putAll replaces any node already stored under the same key in this scope.
   */
  public void define(Map<String, EvaluationNode> vars) {
    nodes.putAll(vars);
  }

  public EvaluationNode get(String key) {
    EvaluationNode node = nodes.get(key);
    if (node == null) {
      if (parent == null) {
        throw new IllegalArgumentException("Unknown key " + key);
      } else {
        return parent.get(key);
      }
    } else {
      return node;
    }
  }

  public void invokeAsAction(Object source, Method method, String[] inputs) {
    Object result = invoke(source, method, inputs);
    handleOutput(result);
  }

  private void handleOutput(Object result) {
  }

  /**
   * The arguments are the current values of the input nodes in the order listed, so their count
   * and types must match the method's parameters. A runtime exception thrown by the method is
   * rethrown unchanged, and a checked one is wrapped.
   */
  private Object invoke(Object source, Method method, String[] inputs) {
    try {
      return method.invoke(source, getContext(inputs));
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalArgumentException ex) {
      throw new RuntimeException(ex);
    } catch (InvocationTargetException ex) {
      Throwable cause = ex.getCause();
      if (RuntimeException.class.isAssignableFrom(cause.getClass())) {
        throw (RuntimeException) cause;
      }
      throw new RuntimeException(cause);
    }

  }

  private Object[] getContext(String[] inputs) {
    Object[] result = new Object[inputs.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = getContext(inputs[i]);
    }
    return result;
  }

  private Object getContext(String string) {
    EvaluationNode result = get(string);
    if (result == null) {
      return null;
    } else {
      return result.get();
    }
  }

}
