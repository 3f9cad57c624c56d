/*
 * Component with two CardLayout cards, a login card holding one button and the caller's main card,
 * and it shows the main card whenever a user is logged in. The current user is polled in paint, so
 * a login or logout made elsewhere takes effect on the next repaint. Subclasses override setUser,
 * an empty hook, to update the main card for a newly seen user, as main does with a label.
 */
package legacy.bd.client.ui;

import java.awt.CardLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.net.User;

public class LoginOrPanel extends JComponent {
	User currentUser;
	JPanel alternatePanel;
	CardLayout cl = new CardLayout();

	public LoginOrPanel( JComponent alternatePanel) {
		setLayout(cl);
		JPanel loginPanel = createLoginPanel();
		add(loginPanel, "login");
		add( alternatePanel, "main");
	}

	// Switches between the login card and the main card whenever the logged-in user changes
	public void paint( Graphics g) {
		User cuser = ClientUserInstance.getUserNoLogin();
		if( cuser == null) {
			if( currentUser != null) {
				cl.show( this, "login");
				// cuser is null here, so this clears the remembered user. The next user seen will
				// then trigger setUser again.
				currentUser = cuser;
			}
		} else if( cuser != currentUser) {
			currentUser = cuser;
			setUser( currentUser);
			cl.show( this, "main");
		}
		super.paint( g);
	}

	private JPanel createLoginPanel() {
		JPanel result = new JPanel();
		result.setLayout( new GridBagLayout());
		JButton loginButton = new JButton( "Log in");
		loginButton.addActionListener( new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The button calls getUser rather than the getUserNoLogin used in paint. If it
				// returns null, the login card stays showing.
				currentUser = ClientUserInstance.getUser();
				if( currentUser != null) {
					setUser( currentUser);
					cl.show( LoginOrPanel.this, "main");
				}
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		result.add( loginButton, gbc);
		return result;
	}

	protected void setUser( User user) {
	}
	
	public static void main( String[] args) {
		JFrame f = new JFrame();
		final JLabel l = new JLabel("You are logged in");
		LoginOrPanel lp = new LoginOrPanel( l) {
			protected void setUser(User u) {
				l.setText("Congratulations " + u.getUserName()+", you are logged in");
			}
		};
		f.getContentPane().add( lp);
		f.setVisible( true);
	}

}
