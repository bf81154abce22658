/*
 * Lets the user pick one certificate chain from the alias map through a modal Swing dialog. select
 * skips the dialog when the map holds a single entry. Otherwise createDialog builds a table backed
 * by CertificateTableModel, which copies the entries into holders sorted by subject CN, and the OK
 * button closes the dialog only once a row is selected. Because the dialog is modal, setVisible
 * blocks until then, after which getSelectedCertificate maps the selected row back to its alias.
 */
package com.fenvolio.dm.smr.client.socket;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Pops up a modal dialog window to allow the choice to be made.
 * 
 */
public class MSPopupCertificateSelector implements MSCertificateSelector
{
	protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MMM dd, yyyy HH:mm");
	protected static final int BORDER = 3;

	/**
	 * Set by createDialog and read later by getSelectedCertificate and validateSelection, so these
	 * fields hold the state of the dialog built last.
	 */
	protected JButton okButton;
	protected JTable table;
	protected CertificateTableModel tableModel;

	/**
	 * @see MSCertificateSelector#select(Map)
	 */
	public String select(Map certificates)
	{
		// With one entry, that alias is returned without a dialog; an empty map makes
		// iterator().next() throw NoSuchElementException.
		if (certificates.size() > 1)
		{
			JDialog pickerDialog = createDialog(certificates);
			pickerDialog.pack();
			pickerDialog.setLocationRelativeTo(null);
			// Blocks here because the dialog is modal, until the OK handler hides it or the window
			// is closed.
			pickerDialog.setVisible(true);
			return getSelectedCertificate();
		}

		return (String) certificates.keySet().iterator().next();
	}

	protected JDialog createDialog(Map map)
	{
		// A null owner with modal true gives a dialog with no parent frame that blocks input to
		// other windows while shown.
		final JDialog dialog = new JDialog((Frame) null, "Certificate Selector", true);
		final JComponent contentPane = new JPanel(new BorderLayout());
		JLabel label;

		dialog.setContentPane(contentPane);
		label = new JLabel("Please select a certificate:");

		label.setBorder(new EmptyBorder(BORDER, BORDER, 0, BORDER));

		contentPane.add(label, BorderLayout.NORTH);
		tableModel = new CertificateTableModel(map);
		table = new JTable(tableModel);

		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		table.getColumnModel().getColumn(2).setPreferredWidth(200);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(new CompoundBorder(new EmptyBorder(BORDER, BORDER, 0, BORDER), scrollPane.getBorder()));

		contentPane.add(scrollPane, BorderLayout.CENTER);
		okButton = new JButton("OK");
		okButton.setMnemonic('o');
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Acts only when the event comes from this selector's current OK button.
				if (MSPopupCertificateSelector.this.okButton == e.getSource())
				{
					if (validateSelection(dialog))
					{
						dialog.setVisible(false);
					}
				}
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

		buttonPanel.add(okButton);
		buttonPanel.setBorder(new EmptyBorder(BORDER, BORDER, BORDER, BORDER));

		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(null);

		return dialog;
	}

	public String getSelectedCertificate()
	{
		int selectedRow = table.getSelectedRow();

		if (selectedRow == -1)
		{
			// Reached when the window is closed without choosing a row; the exception propagates
			// out of select.
			throw new RuntimeException("No certificate has been selected");
		}

		return tableModel.getCertificateKey(selectedRow);
	}

	protected boolean validateSelection(JDialog dialog)
	{
		if (table.getSelectedRow() == -1)
		{
			JOptionPane.showMessageDialog(dialog, "Please select a certificate", "No selection made", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Splits the DN on commas and returns the trimmed value of the first part whose trimmed name
	 * equals attribute, so get("CN=user1, OU=Unit", "OU") gives "Unit". Parts that do not split
	 * into exactly two pieces on "=" are ignored, and when nothing matches the whole DN is
	 * returned.
	 */
	protected static String get(String distinguishedName, String attribute)
	{
		final StringTokenizer tokenizer = new StringTokenizer(distinguishedName, ",");

		while (tokenizer.hasMoreTokens())
		{
			final String fullName = tokenizer.nextToken().trim();
			final String[] keyValue = fullName.split("=");

			if ((keyValue.length == 2) && attribute.equals(keyValue[0].trim()))
			{
				return keyValue[1].trim();
			}
		}

		return distinguishedName;
	}

	protected static class CertificateHolder
	{
		protected X509Certificate[] certificate;
		protected String key;

		public CertificateHolder(String key, X509Certificate[] certificate)
		{
			this.certificate = certificate;
			this.key = key;
		}

		public X509Certificate[] getCertificate()
		{
			return certificate;
		}

		public String getKey()
		{
			return key;
		}
	}

	protected static class CertificateComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			// Orders chains by the leaf certificate's CN, ignoring case; a subject with no CN
			// falls back to its whole DN string.
			return get(((CertificateHolder) o1).getCertificate()[0].getSubjectDN().getName(), "CN").compareToIgnoreCase(get(((CertificateHolder) o2)
				.getCertificate()[0].getSubjectDN().getName(), "CN"));
		}
	}

	protected static class CertificateTableModel extends AbstractTableModel
	{
		protected static final int columnCertificate = 0;
		protected static final int columnIssuer = 1;
		protected static final int columnExpiry = 2;
		protected static final int columnCount = 3;
		/**
		 * Holders are kept in CN order, and a table row index equals the list index, which is how
		 * getCertificateKey maps a selected row back to its alias.
		 */
		protected final List certificates = new ArrayList();

		public CertificateTableModel(Map map)
		{
			Iterator it = map.entrySet().iterator();

			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				certificates.add(new CertificateHolder((String) entry.getKey(), (X509Certificate[]) entry.getValue()));
			}

			Collections.sort(certificates, new CertificateComparator());
		}

		public int getRowCount()
		{
			return certificates.size();
		}

		public int getColumnCount()
		{
			return columnCount;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Every column reads the chain's first certificate: its subject CN, its issuer OU, or
			// its notAfter time formatted by DATE_FORMATTER.
			switch (columnIndex)
			{
			case columnCertificate:
				return get(((CertificateHolder) certificates.get(rowIndex)).getCertificate()[0].getSubjectDN().getName(), "CN");
			case columnIssuer:
				return get(((CertificateHolder) certificates.get(rowIndex)).getCertificate()[0].getIssuerDN().getName(), "OU");
			case columnExpiry:
				return DATE_FORMATTER.format(((CertificateHolder) certificates.get(rowIndex)).getCertificate()[0].getNotAfter());
			default:
				return null;
			}
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
			case columnCertificate:
				return "Certificate";
			case columnIssuer:
				return "Issuer";
			case columnExpiry:
				return "Expiry";
			default:
				return "Column " + column;
			}
		}

		public String getCertificateKey(int selectedRow)
		{
			return ((CertificateHolder) certificates.get(selectedRow)).getKey();
		}
	}
}
