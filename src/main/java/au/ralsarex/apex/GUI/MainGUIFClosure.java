/*
 * Shows a modal licence-agreement dialog before the main window appears. The agreement is HTML in
 * a read-only scrolling pane, and its Ok button stays disabled until the agree checkbox is ticked.
 * Pressing Ok closes the dialog, makes the given frame visible and stores "1" under the "EULA"
 * preference. Pressing Cancel closes the dialog and ends the process. The helper's findOptionPane
 * locates the dialog's JOptionPane from whichever button fired, so that setting its value closes
 * the dialog.
 */
package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.SaveFileUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Builds and shows the dialog each time run is called; the listeners capture the buttons, checkbox
 * and scroll pane created inside run.
 */
final class MainGUIFClosure implements Runnable {
	/**
	 * Kept hidden by this class until the user accepts; only the Ok listener makes it visible.
	 */
	final JFrame frame;

    /**
     * Both arguments are only stored here; they are first used when run builds the dialog and a
     * button is pressed.
     */
    MainGUIFClosure(MainGUI.DropshipDetector detector, JFrame frame) {
		this.detector = detector;
		this.frame = frame;
	}

	/**
	 * Used only to find the JOptionPane that encloses a pressed button, since the custom buttons
	 * have no direct reference to it.
	 */
	final MainGUI.DropshipDetector detector;

	@Override
	public final void run() {
		JButton okButton;
		(okButton = new JButton("Ok")).addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e) {
				final javax.swing.JOptionPane optionPane;
				(optionPane = detector.findOptionPane((JComponent) e.getSource())).setValue(okButton);
				// The frame is shown before the preference is written, so a failed write happens
				// with the main window already visible.
				frame.setVisible(true);
				try {
					// Records acceptance as the string "1" under the key "EULA" through the shared
					// preference helper.
					SaveFileUtil.setPreference("EULA", "1");
				} catch (IOException e1) {
					// actionPerformed cannot declare IOException, so the failure is rethrown
					// unchecked and propagates out of the event handler.
					throw new RuntimeException(e1);
				}
			}
		});
		// Starts disabled so the dialog cannot be accepted until agreeBox is ticked; the checkbox
		// listener below is the only thing that enables it.
		okButton.setEnabled(false);
		JButton cancelButton;
		(cancelButton = new JButton("Cancel")).addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e) {
				final javax.swing.JOptionPane optionPane;
				(optionPane = detector.findOptionPane((JComponent) e.getSource())).setValue(cancelButton);
				// Ends the JVM with status 0, so showOptionDialog never returns on this path and
				// the frame is never shown.
				System.exit(0);
			}
		});
		// BorderLayout places the agreement text above the checkbox, using the "North" and "South"
		// constraints added below.
		final javax.swing.JPanel panel = new JPanel(new BorderLayout());
		final JCheckBox agreeBox = new JCheckBox("I have read and agree to the EULA");
		final JTextPane pane;
		(pane = new JTextPane()).setEditable(false);
		// Must come before setText so the string below is parsed as HTML and its tags render as
		// headings, bold and line breaks instead of appearing literally.
		pane.setContentType("text/html");
		pane.setText("<html><h1>End-User License Agreement</h1>" + "<br><b>Last updated: 29/06/2023</b>"
				+ "<br>This End-User License Agreement (referred to as the \"EULA\") is a legally binding agreement between you, the Licensee, an individual customer or entity, and the Pathwise, the company, and the author of Pathwise, the Software, which may include associated media, printed materials, and online or electronic documentation."
				+ " This Agreement is a legally binding contract that includes terms that limit your legal rights and Licensors' liability to you, and shall govern all access to and use of this Software. You hereby agree, without limitation or alteration, to all the terms and conditions contained herein."
				+ "<br><br>By installing, copying, or otherwise using the Licensed Product (Software), the Licensee agrees to be bound by the terms and conditions outlined in this EULA. However, if the Licensee does not agree to the terms and conditions outlined in this EULA, the said Licensee may not download, install, or use Software." + "<br><h2>Definitions</h2>"
				+ "\u00a0\"EULA\" shall refer to this End-User-License-Agreement, including any amendment to this Agreement."
				+ "<br>\"Licensee\" shall refer to the individual or entity that downloads and uses the Software."
				+ "<br>\"Licensor\" shall refer to the company or author, Pathwise, located in Australia]."
				+ "<br>\u00a0\"Software/Licensed product\" shall mean Pathwise, the Licensed Product provided pursuant to this EULA." + "<h2>Grant of License</h2>"
				+ "Subject to the terms of this EULA, the Pathwise hereby grants to the Licensee, a royalty-free, revocable, limited, non-exclusive license during the term of this EULA to possess and to use a copy of the Software. The Software is being distributed by Pathwise. Licensee is not allowed to make a charge for distributing this Software, either for profit or merely to recover media and distribution costs." + "<br><h2>Intellectual Property</h2>"
				+ "You hereby unconditionally agree that all right, title and interest in the copyrights and other intellectual property rights in the Licensed Product reside with the Licensors. The trademarks, logos, designs, and service marks appearing on the Licensed Product are registered and unregistered marks of Licensor.\u00a0 Accordingly, nothing in this EULA or the Licensed Product grants you any right to use any form of intellectual property contained in the Licensed Product."
				+ "<br><br>Therefore, all rights, titles, interests, and copyrights in and/or to the Software, including but not limited to all images, graphics, animations, audio, video, music, text, data, code, algorithm, and information, are owned by the Licensor. Accordingly, the Software is protected by all applicable copyright laws and international treaties, and the Licensee is expected to use the Software concerning all intellectual property contained therein, except as otherwise provided for in this EULA." + "<br><h2>Description of Rights and Limitations</h2>"
				+ "Installation and Use: Licensee may install and use the Software on a shared computer or concurrently on different computers, and make multiple back-up copies of the Software, solely for Licensee's use within Licensee's business or personal use."
				+ "<br><br>Reproduction and Distribution:\u00a0 Licensee may not duplicate or re-distribute copies of the Software, without the Licensors express written permission.\u00a0" + "<br><br>Licensee Limitation: The Licensee may not:"
				+ "<br><br>Use the Licensed Product for any purpose other than personal and non-commercial purposes;" + "<br>Use the Licensed Product for any illegal or unlawful purpose;"
				+ "<br>Gather factual content or any other portion of the Licensed product by any automated means, including but not limited to database scraping or screen scraping; or"
				+ "<br>Reverse engineer, decompile, or disassemble Software, except and only to the extent that such activity is expressly permitted by applicable law notwithstanding the limitation." + "<br><h2>Update and Maintenance</h2>"
				+ "Pathwise shall provide updates and maintenance on a as-needed basis." + "<h1>Support</h1>" + "Pathwise has no obligation to Software support, or to continue providing or updating any of the Software.<br>" + "<h1>General Provisions</h1>"
				+ "<b>Termination</b><br><br>In the event of termination, all licenses provided under this EULA shall immediately terminate, and you agree to discontinue accessing or attempting to access this Licensed product." + "<br><br>Accordingly, this EULA may be:"
				+ "<br><br>Automatically terminated if the Licensee fails to comply with any of the terms and conditions under this EULA;" + "<br>Terminated by Pathwise; or" + "<br>Terminated by the Licensee."
				+ "<br><br>Either Pathwise or the Licensee may terminate this EULA immediately upon written notice to the other party, including but not limited to electronic mail." + "<br><br>Non-Transferability" + "<br><br>"
				+ "The Licensee has the option to permanently transfer all rights under this Agreement, provided the recipient agrees to the terms of this EULA. Accordingly, this EULA is not assignable or transferable by the Licensee without the prior written consent of Pathwise; and any attempt to do so shall be void."
				+ "<br><br><b>Notice" + "</b><br><br>Any notice, report, approval or consent required under this EULA shall be in writing and deemed to have been duly given if delivered by recorded delivery to the respective addresses of the parties."
				+ "<br><br><b>Integration" + "</b><br><br>Both parties hereby agree that this EULA is the entire and exclusive statement and legal acknowledgement of the mutual understanding of the parties and supersedes and cancels any previous written and oral agreement and/or communication relating to the subject matter of this EULA."
				+ "<br><br><b>Severability</b>" + "<br><br>No delay or failure to exercise, on the part of either party, any privilege, power or rights under this EULA shall operate as a waiver of any of the terms and provisions of this EULA. Accordingly, no single or partial exercise of any right under this Agreement shall preclude further exercise of any other right under this EULA. Suppose any of the outlined provisions of this EULA is deemed to be unenforceable or invalid in whole or in part by a court of competent jurisdiction. In that case, such provision shall be limited to the minimum extent necessary for this EULA to remain in full force and effect and enforceable. The remaining provisions of this Agreement shall not be rendered unenforceable or invalid. They shall continue to be enforceable and valid in isolation of the unenforceable and invalid provisions of this EULA."
				+ "<br><br><b>Warranty and Disclaimer</b><br><br>Pathwise, and author of this Software, expressly disclaim any warranty for the Pathwise. The Licensed Product and all applicable documentation is provided as-is, without warranty of any kind, whether express or implied, including, without limitation, the implied warranties of merchantability, fitness for a particular purpose, or non-infringement. Accordingly, the Licensee accepts any risk arising out of the use or performance of the Software." + "<br><br><b>Limited Liability</b>"
				+ "<br><br>The Licensee agrees that the Pathwise shall not be liable to Licensee, or any other related person or entity claiming any loss of profits, income, savings, or any other consequential, incidental, special, punitive, direct or indirect damage, whether arising in contract, tort, warranty, or otherwise. Even if Pathwise has been advised of the possibility of such damages. These limitations shall necessarily apply regardless of the primary purpose of any limited remedy. Under no circumstances shall Pathwise aggregate liability to the Licensee, or any other person or entity claiming through the Licensee, exceed the actual monetary amount paid by the Licensee to Pathwise for the Software."
				+ "<br><br><b>Indemnification</b>" + "<br><br>You hereby agree to indemnify and hold Pathwise harmless from and against all liabilities, damages, losses or expenses, including but not limited to reasonable attorney or other professional fees in any claim, demand, action or proceeding initiated by any third-party against Pathwise, arising from any of your acts, including without limitation, violating this EULA or any other agreement or any applicable law."
				+ "<br><br><b>Entire Agreement</b>" + "<br><br>This Agreement rightly constitutes the entire understanding between the Pathwise and the Licensee and all parties involved. It supersedes all prior agreements of the parties, whether written or oral, express or implied, statement, condition, or a representation or warranty."
				+ "<br><br><b>Governing Law and Jurisdiction</b>" + "<br><br>This EULA shall be deemed to be construed under the jurisdiction of the courts located in Australia, without regard to conflicts of laws as regards the provisions thereof. Any legal action relating to this EULA shall be brought exclusively in the courts of Australia, and all parties consent to the jurisdiction thereof. Furthermore, the prevailing party in any action to enforce this EULA shall be entitled to recover costs and expenses including, without limitation, legal fees. Accordingly, this EULA is made within the exclusive jurisdiction of the Australia, and its jurisdiction shall supersede any other jurisdiction of either party's election." + "</html>");
		final JScrollPane scrollPane;
		(scrollPane = new JScrollPane(pane)).setPreferredSize(new Dimension(800, 500));
		// "North" and "South" are the string values of BorderLayout.NORTH and BorderLayout.SOUTH.
		panel.add(scrollPane, "North");
		panel.add(agreeBox, "South");
		agreeBox.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(final ActionEvent e) {
				// Mirrors the checkbox on every click, so unticking it disables Ok again.
				okButton.setEnabled(agreeBox.isSelected());
			}
		});
		// Queued before the modal dialog blocks, so it runs only after pending layout work has
		// been processed, leaving the text scrolled to its top-left corner rather than wherever
		// the inserted HTML left the viewport.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				scrollPane.getViewport().setViewPosition(new Point(0, 0));
			}
		});
		// A null parent gives the dialog a default owner; option type 0 is ignored because an
		// explicit options array is given, message type -1 is PLAIN_MESSAGE so no icon shows, and
		// okButton is the initial selection. The returned choice is not used, so closing the
		// window from its title bar runs neither button listener.
		JOptionPane.showOptionDialog(null, panel, "End User License Agreement", 0, -1, null, new Object[] { okButton, cancelButton }, okButton);
	}
}
