package legacy.bd.aui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.util.ChangeNotifier;
import legacy.bd.util.Fun;

/**
 * A node in an evaluation graph. You can think of this sort of like an Excel sheet. You create one of these, and then it can depend on other
 * nodes in the graph and lets you ask for its value. Upon the first request, it will evaluate those dependent nodes, and compute its own value.
 * Later requests will return the cached value. Whenever anything changes, recomputation will be necessary so all of the nodes dependent on it
 * get invalidated (caches are cleared, but the values themself won't be grabbed until later, when requested).
 *
 * This class is to provide the primitive operations. It needs to be extended to compute values based on other nodes.
 */
public abstract class EvaluationNode implements ChangeNotifier
{
  /** Source of increasing ids, giving nodes a consistent ordering. */
  private static long current = 0;
  private static synchronized long nextID()
  {
    return ++current;
  }

  private final Long id = nextID();
  protected List<EvaluationNode> children;
  private List<WeakReference<EvaluationNode>> parents;
  private LinkedHashSet<ChangeListener> listeners;
  private boolean valid;
  private Object object;

  /** Creates a non-dependent node. */
  public EvaluationNode()
  {
    this(new ArrayList<>(0));
  }

  /** Creates a node depending on the given list of nodes. */
  public EvaluationNode(List<EvaluationNode> childNodes)
  {
    // Each child keeps only a weak reference back to this node, so a child never keeps its
    // dependents alive. Note that this loop reads c.parents, so every child must already be fully
    // constructed.
    for (EvaluationNode c : childNodes)
      c.parents.add(new WeakReference<>(this));
    // The list is copied, so later changes to the caller's list do not change what this node
    // depends on.
    children = new ArrayList<>(childNodes);
    parents = new ArrayList<>();
    listeners = new LinkedHashSet<>();
    valid = false;
  }

  /** Gets the value of the node, evaluating it and caching the result if it is not valid. */
  public Object get()
  {
    // The cached value is reused until invalidate clears the flag. A null result is cached too, so
    // evaluate is not called again.
    if (!valid)
    {
      object = evaluate();
      valid = true;
    }
    return object;
  }

  /** Computes the value of this node. */
  protected abstract Object evaluate();

  /** Adds a listener. Will be notified when this node is invalidated, which is a possible reflection of having its value change. */
  @Override
  public void addChangeListener(ChangeListener listener)
  {
    listeners.add(listener);
  }


  /** Removes a listener. */
  @Override
  public void removeChangeListener(ChangeListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Marks the given nodes and everything that depends on them as stale. Each affected listener is
   * then notified once, after the whole graph has been updated.
   */
  public static void invalidate(Collection<EvaluationNode> entries)
  {
    if (entries.isEmpty())
      return;
    // we process children before parents. this avoids a lot of redundant work.
    // Upward traversal done without recursion, in case of very tall graphs.
    PriorityQueue<EvaluationNode> pq = new PriorityQueue<>(entries.size(), comp);
    pq.addAll(entries);
    // A set, so a listener registered on several affected nodes is called only once.
    LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<>();
    while (!pq.isEmpty())
    {
      EvaluationNode node = pq.poll();
      // A node that is already invalid is skipped, and its parents are not queued again. This
      // stops the walk at regions that are already stale. It also means that a node which was
      // never evaluated does not pass the invalidation on to its parents.
      if (node.valid)
      {
        listeners.addAll(node.listeners);
        pq.addAll(node.invalidate());
      }
    }
    // Listeners are called only after every node is invalid, so a listener that calls get() sees a
    // fresh value.
    broadcast(listeners);
  }

  private static void broadcast(Set<ChangeListener> listeners)
  {
    ChangeEvent e = new ChangeEvent(EvaluationNode.class);
    for (ChangeListener l : listeners)
      l.stateChanged(e);
  }

  /**
   * Clears the cache and returns the live parents. Entries whose parent has been garbage collected
   * are pruned from the list as the loop goes.
   */
  private Collection<EvaluationNode> invalidate()
  {
    valid = false;
    object = null;
    // drop parents that have been garbage collected
    List<EvaluationNode> result = new ArrayList<>(parents.size());
    int i;
    for (i = 0; i < parents.size(); i++)
    {
      EvaluationNode p = parents.get(i).get();
      if (p == null)
      {
        parents.remove(i);
        // This step compensates for the removal shifting later entries down, so the entry that
        // slides into slot i is not skipped.
        i--;
      }
      else
        result.add(p);
    }
    return result;
  }


  private static Comparator<EvaluationNode> comp = new Comparator<EvaluationNode>()
  {
    @Override
    public int compare(EvaluationNode o1, EvaluationNode o2)
    {
      // The comparison uses the creation order from nextID, which is what invalidate relies on to
      // visit children first.
      return o1.id.compareTo(o2.id);
    }
  };


  public static FunNode fun(Fun<Object[], Object> f, List<EvaluationNode> children)
  {
    return new FunNode(f, children);
  }

  public static FunNode fun(Fun<Object[], Object> f)
  {
    return fun(f, new ArrayList<EvaluationNode>(0));
  }

  public static ConstantNode constant(Object val)
  {
    return new ConstantNode(val);
  }

  public static VarNode var(Object initialVal)
  {
    return new VarNode(initialVal);
  }

  public static class FunNode extends EvaluationNode
  {
    private Fun<Object[], Object> f;

    public FunNode(Fun<Object[], Object> fun, List<EvaluationNode> children)
    {
      super(children);
      this.f = fun;
    }

    @Override
    protected Object evaluate()
    {
      Object[] entries = new Object[children.size()];
      for (int i = 0; i < entries.length; i++)
        entries[i] = children.get(i).get();
      return f.eval(entries);
    }
  }

  public static class ConstantNode extends EvaluationNode
  {
    private final Object value;

    public ConstantNode(Object val)
    {
      super();
      value = val;
    }

    @Override
    protected Object evaluate()
    {
      return value;
    }
  }

  public static class VarNode extends EvaluationNode
  {
    private Object value;

    public VarNode(Object initialValue)
    {
      super();
      this.value = initialValue;
    }

    @Override
    protected Object evaluate()
    {
      return value;
    }

    /**
     * Only the stored value changes here. The cached value stays as it is until invalidate is
     * called with this node.
     */
    public void setNextValue(Object newValue)
    {
      this.value = newValue;
    }
  }
}
