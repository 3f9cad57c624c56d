/*
 * Shows a modal dialog where the user types a repository query, picks local-domain or public data,
 * and sees the results in a DBQueryResultsPane. The Go button, the Enter key and
 * performQuery(String) all lead to performQuery(). It sets the pane's status and tag, then starts
 * a worker. The worker's compute asks the client for the projects to search, runs the query
 * against the current project's organism (or none) and counts the visible samples. Its finishUp
 * hands the response and that count to the results pane.
 */
package legacy.bd.client.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.ProgressDone;
import legacy.bd.net.cn.OrganismBuild;
import legacy.bd.net.cn.protocol.SampleAndProjectListResponse;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.query.QueryBuilder;
import legacy.bd.nexus.ui.db.DBPanel;
import legacy.bd.nexus.ui.db.ProjectFilterUtil;
import legacy.bd.ui.BdDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.UserInputException;

import net.miginfocom.swing.MigLayout;

public class DBQueryDialog extends BdDialog {
    private static final String SHOW_HELP = "Show Help";
    private static final String HIDE_HELP = "Hide Help";

    /**
     * Static, so the scope last used by any dialog becomes the preselected radio button in the
     * next dialog created; performQuery writes it and initComponents reads it.
     */
    private static boolean defaultToPublic = false;


    private JTextField queryField;
    private JButton helpButton;
    private JRadioButton privateButton;
    private JRadioButton publicButton;

    private NexusDBClient dbClient;
    
    private DBQueryResultsPane resultsPane;

    public DBQueryDialog(Frame frame, NexusDBClient client) {
        super(frame);
        dbClient = client;

        setTitle("Repository Query");

        initComponents();
        // Closing through the window frame saves the results pane's state before the dialog is
        // disposed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                resultsPane.saveState();
            }
        });

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(DialogUtil.getHeightRelativeScreenSize(.8, .45));
        setLocation(DialogUtil.getCenteredDialogLocation(this));
        // Being modal, showing this dialog blocks the caller until it is closed.
        setModal(true);
    }
    private void initComponents(){
        JPanel queryInputPanel = new JPanel();
        // The middle column grows, so the query field takes the spare width while the label and
        // buttons keep their preferred size.
        queryInputPanel.setLayout(new MigLayout("", "[][grow][]", "[]10[]10[]"));

        getContentPane().add(queryInputPanel, BorderLayout.NORTH);

        queryField = new JTextField();
        // Pressing Enter in the field runs the same query path as the Go button.
        queryField.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                performQuery();
            }
        });
        queryInputPanel.add(new JLabel("Query:"));
        queryInputPanel.add(queryField, "growx");
        JButton goButton = new JButton("Go");
        goButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                performQuery();                
            }
        });

        queryInputPanel.add(goButton);
        // Go starts disabled because the field starts empty; the caret listener below turns it on
        // and off.
        goButton.setEnabled(false);
        
        queryField.addCaretListener(new CaretListener() {

            public void caretUpdate(CaretEvent e) {
                // Enabled only for text that is not blank after trimming, so "   " keeps Go
                // disabled.
                goButton.setEnabled(queryField.getText() != null &&
                        !"".equals(queryField.getText().trim()));

            }
        });

        helpButton = new JButton("Query Builder");
        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                String current = queryField.getText();
                String result = QueryBuilder.buildQuery(DBQueryDialog.this, current);
                // A null result from the query builder leaves the current query text as it was.
                if (result != null){
                    queryField.setText(result);
                }
            }

        });

        queryInputPanel.add(helpButton, "wrap");
        publicButton = new JRadioButton("Public Data");
        privateButton = new JRadioButton("Local Domain");
        queryInputPanel.add(privateButton);
        queryInputPanel.add(publicButton, "wrap");
        privateButton.setSelected(! defaultToPublic);
        publicButton.setSelected(defaultToPublic);
        // Grouping makes the two scope buttons mutually exclusive, so exactly one of them is
        // selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(privateButton);
        bg.add(publicButton);
        resultsPane = new DBQueryResultsPane();
        getContentPane().add(resultsPane);
    }

    private void performQuery() {
        // Status and tag are set before the worker starts, so the tables show "Searching ..."
        // while the query runs.
        resultsPane.setStatus("Searching ...");
        resultsPane.setNexusDBTag(queryField.getText());
        
        // Read once here and captured as a final local for the anonymous worker; it is also stored
        // as the default for later dialogs.
        final boolean usePublic = publicButton.isSelected();
        defaultToPublic = usePublic;
        
        new BdSwingxWorker<SampleAndProjectListResponse, Object>(this, false) {

            // Carries the total visible sample count from compute to finishUp, where it becomes
            // the percentage denominator.
            private int totalCount = 0;
            @Override
            protected SampleAndProjectListResponse compute(ProgressDone progress) {
                try {
                    String query = queryField.getText();
                    SampleAndProjectListResponse response = null;
                    List<String> projectsToQuery =
                            DBPanel.projectsToQuery(dbClient, usePublic);
                    // With no projects in scope, the query is not sent and the worker fails with a
                    // message for the user.
                    if (projectsToQuery.isEmpty()){
                        throw new CompletionException(ProjectFilterUtil.getNoProjectsToQueryMessage());
                    }
                    if (Project.currentProject() == null){
                        // Without a current project no organism is given; the cast fixes the null
                        // argument's type to OrganismBuild for the call.
                        response = dbClient.query((OrganismBuild) null, query, projectsToQuery,
                                usePublic);
                    } else {
                        
                        response = dbClient.query(Project.currentProject().getOrganism(), query,
                                projectsToQuery, usePublic);
                    }

                    // Counted with the same organism and scope as the query, so found-of-total
                    // compares like with like.
                    totalCount = dbClient.visibleSampleCount(
                            (Project.currentProject() != null
                            ? Project.currentProject().getOrganism() : null), usePublic);
                    return response;
                } catch(IOException ioe){
                    // Compute declares no checked exceptions, so I/O and input errors are wrapped
                    // in CompletionException.
                    throw new CompletionException(ioe);
                } catch(UserInputException uie){
                    throw new CompletionException(uie);
                }

            }

            @Override
            protected void finishUp(boolean cancelled) {
                // bdGet returns the response that compute produced.
                SampleAndProjectListResponse response = bdGet();
                resultsPane.update(response, totalCount);
            }

        }.start(false);
    }

    /**
     * Convenience for running a query from code.
     */
    public void performQuery(String query) {
        // Setting the text first makes the no-argument performQuery read this query from the
        // field.
        queryField.setText(query);
        performQuery();
    }




    
}
