package legacy.bd.ui;

public class BdColumnControl {
}
