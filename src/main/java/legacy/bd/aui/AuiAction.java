/*
 * Binds an annotated method to a Swing action. The name comes from ActionDesc, and a click invokes
 * the method through the context with the values of its input keys. Unless applicable is "true",
 * the enabled state follows that key's node through a change listener.
 */
package legacy.bd.aui;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Represents a GUI action. Its applicability is available as an
 * EvaluationNode, evaluated in the associated {@link AuiContext}.
 */
public class AuiAction extends AbstractAction {

  private Object source;

  private Method method;

  private ActionDesc actionInfo;

  private AuiContext context;

  private ChangeListener listener;

  /**
   * The method must carry ActionDesc; without it actionInfo is null and reading its name throws
   * NullPointerException.
   */
  public AuiAction(Object source, Method method) {
    this.source = source;
    this.method = method;
    this.method.setAccessible(true);
    actionInfo = method.getAnnotation(ActionDesc.class);
    putValue(NAME, actionInfo.name());
  }

  public void setContext(final AuiContext context) {
    this.context = context;
    if (!ActionDesc.TRUE.equals(actionInfo.applicable())) {
      final EvaluationNode node = context.get(actionInfo.applicable());
      listener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          Boolean enabled = (Boolean) node.get();
          setEnabled(enabled.booleanValue());
        }
      };
      node.addChangeListener(listener);
      setEnabled((Boolean) node.get());
    }
  }

  public ActionDesc info() {
    return actionInfo;
  }

  public void actionPerformed(ActionEvent e) {
    context.invokeAsAction(source, method, actionInfo.inputs());
  }

  public boolean isApplicable() {
    // This also works for the default "true", provided the context chain defines that key, as
    // AuiTable's standard context does.
    return ((Boolean)context.get(actionInfo.applicable()).get())
        .booleanValue();
  }
}
