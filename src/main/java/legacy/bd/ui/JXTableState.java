package legacy.bd.ui;

public class JXTableState {
}
