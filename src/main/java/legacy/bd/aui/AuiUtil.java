/*
 * Scans an object's public methods, including inherited ones, for annotations. ActionDesc methods
 * become AuiActions bound to a context and grouped by ui key. AuiTest methods become function
 * nodes keyed by test name. Each test's inputs are resolved once, when the test is built, so those
 * keys must already be defined in the base context chain.
 */
package legacy.bd.aui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.util.Fun;

public class AuiUtil {

  public static Map<String, List<AuiAction>> createActions(Object object, AuiContext context) {
    Map<String, List<AuiAction>> result = new HashMap<String, List<AuiAction>>();
    Method[] methods = object.getClass().getMethods();
    for (Method m : methods) {
      ActionDesc a = m.getAnnotation(ActionDesc.class);
      if (a != null) {
        AuiAction action = new AuiAction(object, m);
        action.setContext(context);
        List<AuiAction> actions = result.get(a.ui());
        if (actions == null) {
          actions = new ArrayList<AuiAction>();
          result.put(a.ui(), actions);
        }
        actions.add(action);
      }
    }
    for (Map.Entry<String, List<AuiAction>> entry : result.entrySet()) {
      // Sorts each group by ascending index, so actions left at the default Integer.MAX_VALUE come
      // after those with an explicit index.
      Collections.sort(entry.getValue(), new Comparator<AuiAction>() {
        public int compare(AuiAction a1, AuiAction a2) {
          int ind1 = a1.info().index();
          int ind2 = a2.info().index();
          if (ind1 > ind2) {
            return 1;
          } else {
            return -1;
          }
        }
      });
    }
    return result;
  }

  public static Map<String, EvaluationNode> createTests(Object object, AuiContext baseContext) {
    Map<String, EvaluationNode> result = new HashMap<String, EvaluationNode>();
    Method[] methods = object.getClass().getMethods();
    for (Method m : methods) {
      AuiTest a = m.getAnnotation(AuiTest.class);
      if (a != null) {
        String[] inputs = a.inputs();
        List<EvaluationNode> children = new ArrayList<EvaluationNode>(inputs.length);
        for (int i = 0; i < inputs.length; i++) {
          children.add(baseContext.get(inputs[i]));
        }
        // MethodFun passes the array it is given straight to the method, so the listed inputs
        // should match its parameters in count and order.
        EvaluationNode test = EvaluationNode.fun(new MethodFun(object, m),children);
        // A later method with the same test name replaces the earlier one, in the order getMethods
        // returns them.
        result.put(a.name(),test);
      }
    }
    return result;
  }

  private static class MethodFun implements Fun<Object[], Object> {
    private final Object object;

    private final Method method;

    public MethodFun(Object object, Method m) {
      this.object = object;
      this.method = m;
      method.setAccessible(true);
    }

    /**
     * Unlike AuiContext.invoke, every failure, including a runtime exception thrown by the method,
     * comes out wrapped in a new RuntimeException.
     */
    public Object eval(Object[] params) {
      try {
        return method.invoke(object, params);
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      } catch (IllegalArgumentException ex) {
        throw new RuntimeException(ex);
      } catch (InvocationTargetException ex) {
        throw new RuntimeException(ex.getCause());
      }
    }
    
  }
}
