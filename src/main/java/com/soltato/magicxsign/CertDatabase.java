/*
 * Keeps certificates and their private keys in one SQLite table, PKI, inside CERT.db, and caches a
 * filtered snapshot of its rows in memory. loadCerts opens the database and fills that snapshot.
 * getCertificate, getKey, updateKey and deleteCert address a row by its position in that snapshot,
 * while insertCert finds an existing DN by its position in a fresh per-type query and then updates
 * by DN. Rows are read by column position, so everything depends on the column order set by the
 * nested helper's CREATE TABLE. The database field stays null until loadCerts or addKeyTypeColumns
 * assigns it, so loadCerts must run before insertCert and the index-based calls.
 */
package com.soltato.magicxsign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class CertDatabase {
	private final Context context;
	/**
	 * Built in the constructor with name CERT.db and mask 15; the helper ignores the version
	 * argument and always opens at version 3.
	 */
	private CertDbHelper dbHelper;
	/**
	 * Assigned only by loadCerts and addKeyTypeColumns; close() closes it.
	 */
	private SQLiteDatabase database = null;
	/**
	 * The row cursor from the last loadCerts, kept open until close().
	 */
	private Cursor cursor = null;
	/**
	 * Snapshot filled by loadCerts, in that query's row order; its positions are the certIndex
	 * values taken by deleteCert, updateKey, getCertificate and getKey. Null before the first
	 * load.
	 */
	private LinkedList<CertRecord> certs = null;

	public CertDatabase(Context context) {
		this.context = context;
		dbHelper = new CertDbHelper(this.context, "CERT.db", null, 3, 15);
	}

	/**
	 * Returns the zero-based position of dn among the rows of queryTable(pkiType, certType), or
	 * -1. The position is only meaningful for that same query, which is why updateCertAt resolves
	 * it through queryTable again.
	 */
	private int findCertIndex(int pkiType, int certType, String dn)
			throws Exception {
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByDN", 1, 101);
		Cursor certIndex = queryTable(pkiType, certType, false);
		int i = -1;

		// A null cursor (unsupported pkiType) and an empty result both end in -1.
		if ((certIndex != null) && (certIndex.moveToFirst())) {
			boolean bFindCert = false;
			String dbDN = "";
			StringBuilder sbMessage = new StringBuilder();
			sbMessage.append("Search Table ->");

			do {
				i++;
				// Column 0 is DN because the query selects every column and DN is first in the
				// CREATE TABLE.
				dbDN = certIndex.getString(0);
				sbMessage = sbMessage.append(" <" + i + "> DN=" + dbDN + " ->");
				// Exact, case-sensitive match. Example: rows "A", "B", "C" with dn "B" stop with i
				// at 1.
				if (dbDN.compareTo(dn) == 0) {
					sbMessage.append(" Find Success!!");
					bFindCert = true;
					break;
				}
			} while (certIndex.moveToNext());

			// Without this reset, a failed search would leave i at the last row's position.
			if (!bFindCert) {
				sbMessage.append(" Find Fail!!");
				i = -1;
			}

			MagicXSign_Exception.trace("MagicXSign_DB", sbMessage.toString(), 2,
					101);
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"Target Cursor is null", 2, 201);
			i = -1;
		}

		if (certIndex != null)
			certIndex.close();
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByDN", 3, 101);
		return i;
	}

	/**
	 * Builds "CERT_TYPE=<certType>" plus at most one PKI_TYPE term and returns a cursor over every
	 * column of the matching rows. The caller owns the cursor and must close it. this.database
	 * must already be open.
	 */
	private Cursor queryTable(int pkiType, int certType, boolean useAutoGen)
			throws Exception {
		String tableName = "PKI";
		String whereClause = "CERT_TYPE=" + certType;
		Cursor resultCursor = null;

		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable", 1, 101);
		// All four low bits set (15, or 31 since higher bits are masked off) means no PKI filter.
		// Otherwise the lowest set bit wins, so pkiType 6 filters only PKI_TYPE=2.
		if ((pkiType & 0xF) == 15) {
			MagicXSign_Exception.trace("MagicXSign",
					"SearchTable() / MagicXSign_Type.XSIGN_PKI_TYPE_ALL", 2,
					101);
		} else if ((pkiType & 0x1) == 1) {
			whereClause = whereClause + " AND PKI_TYPE=1";
		} else if ((pkiType & 0x2) == 2) {
			whereClause = whereClause + " AND PKI_TYPE=2";
		} else if ((pkiType & 0x4) == 4) {
			whereClause = whereClause + " AND PKI_TYPE=4";
		} else if ((pkiType & 0x8) == 8) {
			whereClause = whereClause + " AND PKI_TYPE=8";
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported PKI Type[" + pkiType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "SerachTable", 3, 101);
			return resultCursor;
		}

		String message = "TABLE[" + tableName + "]";
		resultCursor = this.database.query(tableName, null, whereClause, null,
				null, null, null);
		message = message + " Search some Rows WHERE[" + whereClause + "]";
		MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable", 3, 101);
		return resultCursor;
	}

	// Like queryTable, but the rows are also filtered by key type
	private Cursor queryTableByKey(int pkiType, int certType, int keyType)
			throws Exception {
		String tableName = "PKI";
		String whereClause = "CERT_TYPE=" + certType;
		Cursor resultCursor = null;

		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable", 1, 101);
		// The PKI check runs first, so an unsupported pkiType returns null before keyType is
		// looked at.
		if ((pkiType & 0xF) == 15) {
			MagicXSign_Exception.trace("MagicXSign",
					"SearchTable() / MagicXSign_Type.XSIGN_PKI_TYPE_ALL", 2,
					101);
		} else if ((pkiType & 0x1) == 1) {
			whereClause = whereClause + " AND PKI_TYPE=1";
		} else if ((pkiType & 0x2) == 2) {
			whereClause = whereClause + " AND PKI_TYPE=2";
		} else if ((pkiType & 0x4) == 4) {
			whereClause = whereClause + " AND PKI_TYPE=4";
		} else if ((pkiType & 0x8) == 8) {
			whereClause = whereClause + " AND PKI_TYPE=8";
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported PKI Type[" + pkiType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "SerachTable", 3, 101);
			return resultCursor;
		}

		String message = "TABLE[" + tableName + "]";
		// keyType 0 requires both flags, so it matches only rows holding a sign pair and a KM
		// pair. 1 and 2 filter on their own column. Anything else returns null.
		if (keyType == 0) {
			whereClause = whereClause
					+ " AND KEY_TYPE_SIGN=1 AND KEY_TYPE_KM=2";
		} else if (keyType == 1) {
			whereClause = whereClause + " AND KEY_TYPE_SIGN=" + keyType;
		} else if (keyType == 2) {
			whereClause = whereClause + " AND KEY_TYPE_KM=" + keyType;
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported KEY Type[" + keyType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "SerachTable", 3, 101);
			return resultCursor;
		}

		resultCursor = this.database.query(tableName, null, whereClause, null,
				null, null, null);
		message = message + " Search some Rows WHERE[" + whereClause + "]";
		MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable", 3, 101);
		return resultCursor;
	}

	/**
	 * Updates the row whose DN is the dn argument; certIndex does not choose the row.
	 */
	private synchronized boolean updateCert(int pkiType, int certType,
			int keyType, int certIndex, String dn, byte[] signCert,
			byte[] signKey, byte[] kmCert, byte[] kmKey) throws Exception {
		// Starts as a space, so the final WHERE reads "DN=?  AND PKI_TYPE=n", or just "DN=? " for
		// type 15.
		String condition = " ";
		ContentValues updateTable = null;
		boolean bReturn = true;
		String tableName = "PKI";

		updateTable = new ContentValues();
		MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 1, 101);

		// Exact values, unlike queryTable's bit tests: 6, for example, is rejected here.
		switch (pkiType) {
		case 1:
			condition = condition + " AND PKI_TYPE=1";
			break;
		case 2:
			condition = condition + " AND PKI_TYPE=2";
			break;
		case 4:
			condition = condition + " AND PKI_TYPE=4";
			break;
		case 8:
			condition = condition + " AND PKI_TYPE=8";
			break;
		case 15:
			MagicXSign_Exception.trace("MagicXSign",
					"UpdateCert() / MagicXSign_Type.XSIGN_PKI_TYPE_ALL", 2,
					101);
			break;
		default:
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported PKI Type[" + pkiType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
			return false;
		}

		// The record's own DN names the row: the list index need not match another query's order.
		String targetDN = dn;
		// Only used in the log text; the update itself binds the DN as a parameter.
		String filterCond = "DN=\"" + targetDN + "\"" + condition;
		String message = "TABLE[" + tableName + "] Where=" + filterCond;

		// The sign columns are written only when a sign certificate is given. Its key is stored as
		// passed, null included, and the flag is set to 1. The KM block follows the same rule with
		// flag 2.
		if (signCert != null) {
			updateTable.put("SIGN_CERT", signCert);
			updateTable.put("SIGN_KEY", signKey);
			updateTable.put("KEY_TYPE_SIGN", Integer.valueOf(1));
		}
		if (kmCert != null) {
			updateTable.put("KM_CERT", kmCert);
			updateTable.put("KM_KEY", kmKey);
			updateTable.put("KEY_TYPE_KM", Integer.valueOf(2));
		}
		// PKI_TYPE is never in the values, so the row keeps its PKI type; CERT_TYPE is always
		// overwritten.
		updateTable.put("CERT_TYPE", Integer.valueOf(certType));

		message = message + " KEY_ID=" + dn;
		// Concatenating a byte[] appends its type-and-hash text, not its bytes, so only the Len
		// parts show size.
		message = message + " KEY_SIGN_CERT=" + signCert;
		if (signCert != null)
			message = message + " KEY_SIGN_CERT Len=" + signCert.length;
		message = message + " KEY_SIGN_KEY=" + signKey;
		if (signKey != null)
			message = message + " KEY_SIGN_KEY Len=" + signKey.length;
		message = message + " KEY_KM_CERT=" + kmCert;
		if (kmCert != null)
			message = message + " KEY_KM_CERT Len=" + kmCert.length;
		message = message + " KEY_KM_KEY=" + kmKey;
		if (kmKey != null)
			message = message + " KEY_KM_KEY Len=" + kmKey.length;
		message = message + " KEY_CERT_TYPE=" + certType;
		MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);

		int rows = this.database.update(tableName, updateTable,
				"DN=?" + condition,
				new String[] { String.valueOf(targetDN) });
		// Zero rows means no row has this DN under the PKI condition, for example the DN is stored
		// with another PKI_TYPE.
		if (rows <= 0) {
			bReturn = false;
			MagicXSign_Exception.trace("MagicXSign_DB", 2503,
					"Update Cert To DB is Failed", 2, 301);
		}

		MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
		return bReturn;
	}

	/**
	 * Same write as updateCert, but the target row is the one at position certIndex in
	 * queryTable(pkiType, certType) order. The dn argument only appears in the log.
	 */
	private synchronized boolean updateCertAt(int pkiType, int certType,
			int certIndex, String dn, byte[] signCert, byte[] signKey,
			byte[] kmCert, byte[] kmKey) throws Exception {
		String condition = " ";
		ContentValues updateTable = null;
		boolean bReturn = true;
		String tableName = "PKI";

		updateTable = new ContentValues();
		MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 1, 101);

		switch (pkiType) {
		case 1:
			condition = condition + " AND PKI_TYPE=1";
			break;
		case 2:
			condition = condition + " AND PKI_TYPE=2";
			break;
		case 4:
			condition = condition + " AND PKI_TYPE=4";
			break;
		case 8:
			condition = condition + " AND PKI_TYPE=8";
			break;
		case 15:
			MagicXSign_Exception.trace("MagicXSign_DB",
					"UpdateCert() / XSIGN_PKI_TYPE_ALL", 2, 101);
			break;
		default:
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported PKI Type[" + pkiType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
			return false;
		}

		// insertCert got certIndex from findCertIndex over the same query, so this maps it back to
		// the same DN as long as the rows did not change in between. With no row at that position
		// targetDN is null, and String.valueOf binds the text "null".
		String targetDN = readDN_byIndex(pkiType, certType, certIndex);
		String filterCond = "DN=\"" + targetDN + "\"" + condition;
		String message = "TABLE[" + tableName + "] Where=" + filterCond;

		if (signCert != null) {
			updateTable.put("SIGN_CERT", signCert);
			updateTable.put("SIGN_KEY", signKey);
			updateTable.put("KEY_TYPE_SIGN", Integer.valueOf(1));
		}
		if (kmCert != null) {
			updateTable.put("KM_CERT", kmCert);
			updateTable.put("KM_KEY", kmKey);
			updateTable.put("KEY_TYPE_KM", Integer.valueOf(2));
		}
		updateTable.put("CERT_TYPE", Integer.valueOf(certType));

		message = message + " KEY_ID=" + dn;
		message = message + " KEY_SIGN_CERT=" + signCert;
		if (signCert != null)
			message = message + " KEY_SIGN_CERT Len=" + signCert.length;
		message = message + " KEY_SIGN_KEY=" + signKey;
		if (signKey != null)
			message = message + " KEY_SIGN_KEY Len=" + signKey.length;
		message = message + " KEY_KM_CERT=" + kmCert;
		if (kmCert != null)
			message = message + " KEY_KM_CERT Len=" + kmCert.length;
		message = message + " KEY_KM_KEY=" + kmKey;
		if (kmKey != null)
			message = message + " KEY_KM_KEY Len=" + kmKey.length;
		message = message + " KEY_CERT_TYPE=" + certType;
		MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);

		int rows = this.database.update(tableName, updateTable,
				"DN=?" + condition,
				new String[] { String.valueOf(targetDN) });
		if (rows <= 0) {
			bReturn = false;
			MagicXSign_Exception.trace("MagicXSign_DB", 2503,
					"Update Cert To DB is Failed", 2, 301);
		}

		MagicXSign_Exception.trace("MagicXSign_DB", "UpdateCert", 3, 101);
		return bReturn;
	}

	/**
	 * Reads column 0 (DN) of the row at position certIndex among rows also filtered by key type.
	 * Returns null when the position or the types are not valid, and closes the cursor in every
	 * case.
	 */
	private String readDN(int pkiType, int certType, int keyType, int certIndex)
			throws Exception {
		String dn = null;
		MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 1, 101);

		Cursor certDB = queryTableByKey_byIndex(pkiType, certType, keyType,
				certIndex);
		if (certDB != null) {
			dn = certDB.getString(0);
			if (dn != null) {
				MagicXSign_Exception.trace("MagicXSign_DB", "Target DN=" + dn, 2,
						101);
			} else {
				MagicXSign_Exception.trace("MagicXSign_DB", "Target DN is null",
						2, 101);
			}
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"Target Cursor is null", 2, 201);
		}

		if (certDB != null) {
			certDB.close();
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 3, 101);
		return dn;
	}

	/**
	 * Same as readDN without the key filter. Its positions match findCertIndex and
	 * queryTable_byIndex.
	 */
	private String readDN_byIndex(int pkiType, int certType, int certIndex)
			throws Exception {
		String dn = null;
		MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 1, 101);

		Cursor certDB = queryTable_byIndex(pkiType, certType, certIndex);
		if (certDB != null) {
			dn = certDB.getString(0);
			if (dn != null) {
				MagicXSign_Exception.trace("MagicXSign_DB", "Target DN=" + dn, 2,
						101);
			} else {
				MagicXSign_Exception.trace("MagicXSign_DB", "Target DN is null",
						2, 101);
			}
		} else {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"Target Cursor is null", 2, 201);
		}

		if (certDB != null) {
			certDB.close();
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "ReadDN", 3, 101);
		return dn;
	}

	/**
	 * Returns the queryTable cursor moved to position certIndex; the caller must close it. Valid
	 * positions are 0 to count-1. Example: with 3 rows, index 3 fails because 3 < 3+1, and the
	 * cursor is closed and null is returned.
	 */
	private Cursor queryTable_byIndex(int pkiType, int certType, int certIndex)
			throws Exception {
		Cursor resultCursor = null;

		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 1, 101);

		resultCursor = queryTable(pkiType, certType, false);
		if ((resultCursor == null) || (!resultCursor.moveToFirst())) {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"Target Cursor is null", 2, 201);
		} else {
			int count = resultCursor.getCount();
			String message = "Table Count[" + count + "] Search Index["
					+ certIndex + "]";
			if ((certIndex < 0) || (count < certIndex + 1)
					|| (!resultCursor.moveToPosition(certIndex))) {
				message = message + " Search Fail ";
				if (resultCursor != null) {
					resultCursor.close();
					resultCursor = null;
				}
			}
			MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 3, 101);
		return resultCursor;
	}

	/**
	 * Key-filtered counterpart of queryTable_byIndex, with the same range rule and cursor
	 * ownership.
	 */
	private Cursor queryTableByKey_byIndex(int pkiType, int certType,
			int keyType, int certIndex) throws Exception {
		Cursor resultCursor = null;

		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 1, 101);

		resultCursor = queryTableByKey(pkiType, certType, keyType);
		if ((resultCursor == null) || (!resultCursor.moveToFirst())) {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"Target Cursor is null", 2, 201);
		} else {
			int count = resultCursor.getCount();
			String message = "Table Count[" + count + "] Search Index["
					+ certIndex + "]";
			if ((certIndex < 0) || (count < certIndex + 1)
					|| (!resultCursor.moveToPosition(certIndex))) {
				message = message + " Search Fail ";
				resultCursor.close();
				resultCursor = null;
			}
			MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "SearchTable_ByIndex", 3, 101);
		return resultCursor;
	}

	/**
	 * Closes the loadCerts cursor and the connection; the fields keep their references.
	 */
	public final void close() {
		if (this.cursor != null)
			this.cursor.close();
		if (this.database != null)
			this.database.close();
	}

	/**
	 * Opens the database, selects matching PKI rows and rebuilds certs from them, keeping
	 * this.cursor open on the result. Example: pkiType 5, certType 3, keyType 1 gives "(PKI_TYPE=1
	 * OR PKI_TYPE=4) AND (CERT_TYPE=3) AND (KEY_TYPE_SIGN=1)".
	 */
	public final void loadCerts(int pkiType, int certType, int keyType)
			throws Exception {
		String tableName = "PKI";
		String whereClause = "";
		String condition = "";

		// Reassigned on each call. If a writable connection cannot be opened, it falls back to
		// read-only, and inserts, updates and deletes then fail.
		try {
			this.database = this.dbHelper.getWritableDatabase();
		} catch (SQLiteException localSQLiteException) {
			this.database = this.dbHelper.getReadableDatabase();
		}

		// Unlike queryTable, every set bit is OR-ed in, so 3 selects types 1 and 2.
		if ((pkiType & 0x1) == 1) {
			condition = condition + "PKI_TYPE=1";
		}
		if ((pkiType & 0x2) == 2) {
			if (!condition.isEmpty()) {
				condition += " OR ";
			}
			condition += "PKI_TYPE=2";
		}
		if ((pkiType & 0x4) == 4) {
			if (!condition.isEmpty()) {
				condition += " OR ";
			}
			condition += "PKI_TYPE=4";
		}
		if ((pkiType & 0x8) == 8) {
			if (!condition.isEmpty()) {
				condition += " OR ";
			}
			condition += "PKI_TYPE=8";
		}

		String condition2 = "";

		// Only 1, 2 or 3 add a term, and they are exclusive, so at most one CERT_TYPE term
		// appears; any other value leaves the cert type unfiltered.
		if (certType == 1) {
			condition2 = condition2 + "CERT_TYPE=1";
		}
		if (certType == 2) {
			if (!condition2.isEmpty()) {
				condition2 += " OR ";
			}
			condition2 += "CERT_TYPE=2";
		}
		if (certType == 3) {
			if (!condition2.isEmpty()) {
				condition2 += " OR ";
			}
			condition2 += "CERT_TYPE=3";
		}

		String condition3 = "";

		// 1 and 2 filter one flag; 0 or any other value adds no key filter.
		if (keyType == 1) {
			condition3 += "KEY_TYPE_SIGN=1";
		} else if (keyType == 2) {
			condition3 += "KEY_TYPE_KM=2";
		}

		// Empty parts are skipped along with their AND. If all three are empty, the selection is
		// "", which Android's query builder omits, so every row is returned.
		if (!condition.isEmpty()) {
			whereClause = "(" + condition + ")";
		}
		if (!condition2.isEmpty()) {
			if (!condition.isEmpty()) {
				whereClause += " AND ";
			}
			whereClause += "(" + condition2 + ")";
		}
		if (!condition3.isEmpty()) {
			if ((!condition.isEmpty()) || (!condition2.isEmpty())) {
				whereClause += " AND ";
			}
			whereClause += "(" + condition3 + ")";
		}

		Cursor table = this.database.query(tableName, null, whereClause, null,
				null, null, null);

		if (this.certs != null) {
			this.certs.clear();
		}
		this.certs = null;
		this.certs = new LinkedList<>();

		// Column indices follow the CREATE TABLE order: 0 DN, 1 to 4 the blobs, 5 CERT_TYPE, 8
		// PKI_TYPE.
		if (table.getCount() > 0) {
			table.moveToFirst();
			do {
				CertRecord cert = new CertRecord();
				cert.dn = table.getString(0);
				cert.signCert = table.getBlob(1);
				cert.signKey = table.getBlob(2);
				cert.kmCert = table.getBlob(3);
				cert.kmKey = table.getBlob(4);
				cert.certType = table.getInt(5);
				table.getInt(7);
				cert.pkiType = table.getInt(8);
				this.certs.add(cert);
			} while (table.moveToNext());
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "SelectCert", 3, 101);

		this.cursor = table;
		// Any mismatch between rows and list entries throws code 13002 after the cursor has been
		// stored.
		if (this.cursor.getCount() != this.certs.size()) {
			throw new MagicXSign_Exception("DB is not Ready", 13002);
		}
		long count = this.cursor.getCount();
		MagicXSign_Exception.trace("MagicXSign_DB", "Selected Cert. Count["
				+ count + "]", 2, 101);
	}

	/**
	 * Deletes by the DN of the snapshot entry at certIndex. loadCerts must have run, and
	 * LinkedList.get throws for an index outside 0 to size-1. The snapshot is left unchanged, so
	 * positions are stale until the next loadCerts.
	 */
	public final synchronized boolean deleteCert(int certIndex)
			throws Exception {
		boolean bReturn = false;
		CertRecord cert = null;
		String tableName = "PKI";

		cert = (CertRecord) this.certs.get(certIndex);
		cert = (CertRecord) this.certs.get(certIndex);
		cert = (CertRecord) this.certs.get(certIndex);
		String dn = cert.dn;
		// The bare PKI_TYPE term is true for any non-zero value, so rows tagged 1, 2, 4 or 8 match
		// on DN alone.
		String whereClause = "DN = ? AND PKI_TYPE";
		int rows = this.database.delete(tableName, whereClause,
				new String[] { dn });
		if (rows <= 0) {
			MagicXSign_Exception.trace("MagicXSign_DB", 2505,
					"Delete Cert From DB is Failed", 2, 301);
		} else {
			bReturn = true;
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "DeleteCert", 3, 101);
		return bReturn;
	}

	/**
	 * Accepts pkiType 1, 2, 4 or 8 exactly (loadCerts lists only these). If the DN already exists for this pkiType and
	 * certType, it updates that row instead of inserting.
	 */
	public final synchronized boolean insertCert(int pkiType, int certType,
			int keyType, String dn, byte[] signCert, byte[] signKey,
			byte[] kmCert, byte[] kmKey) throws Exception {
		boolean bReturn = true;
		ContentValues newTable = new ContentValues();
		String tableName = "PKI";
		MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 1, 101);

		if ((pkiType != 1) && (pkiType != 2) && (pkiType != 4)
				&& (pkiType != 8)) {
			MagicXSign_Exception.trace("MagicXSign_DB", 1013,
					"Not Supported PKI Type[" + pkiType + "]", 2, 301);
			MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);
			return false;
		}

		MagicXSign_Exception.trace("MagicXSign", "InsertCert()", 2, 101);

		// Looks only among rows with this exact pkiType and certType. A DN stored under another
		// type is not found, and the insert below then hits the DN primary key, so insert returns
		// -1 and this method returns false.
		int certIndex = findCertIndex(pkiType, certType, dn);

		if (certIndex >= 0) {
			MagicXSign_Exception.trace("MagicXSign_DB",
					"This DN is existed,so Update Table", 2, 101);
			MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);
			// On this path keyType is not used; the flags follow which certificates are non-null,
			// as in updateCertAt.
			return updateCertAt(pkiType, certType, certIndex, dn, signCert,
					signKey, kmCert, kmKey);
		}

		String message = "TABLE[" + tableName + "]";
		// Every column is written, null arrays included.
		newTable.put("DN", dn);
		newTable.put("SIGN_CERT", signCert);
		newTable.put("SIGN_KEY", signKey);
		newTable.put("KM_CERT", kmCert);
		newTable.put("KM_KEY", kmKey);
		newTable.put("CERT_TYPE", Integer.valueOf(certType));
		newTable.put("PKI_TYPE", Integer.valueOf(pkiType));
		// Any keyType other than 0, 1 or 2 leaves both flags NULL, so key-filtered loads and
		// queries never return the row.
		if (keyType == 0) {
			newTable.put("KEY_TYPE_SIGN", Integer.valueOf(1));
			newTable.put("KEY_TYPE_KM", Integer.valueOf(2));
		} else if (keyType == 1) {
			newTable.put("KEY_TYPE_SIGN", Integer.valueOf(keyType));
		} else if (keyType == 2) {
			newTable.put("KEY_TYPE_KM", Integer.valueOf(keyType));
		}
		message = message + " KEY_ID=" + dn;
		message = message + " KEY_SIGN_CERT=" + signCert;
		if (signCert != null)
			message = message + " KEY_SIGN_CERT Len=" + signCert.length;
		message = message + " KEY_SIGN_KEY=" + signKey;
		if (signKey != null)
			message = message + " KEY_SIGN_KEY Len=" + signKey.length;
		message = message + " KEY_KM_CERT=" + kmCert;
		if (kmCert != null)
			message = message + " KEY_KM_CERT Len=" + kmCert.length;
		message = message + " KEY_KM_KEY=" + kmKey;
		if (kmKey != null)
			message = message + " KEY_KM_KEY Len=" + kmKey.length;
		message = message + " KEY_CERT_TYPE=" + certType;
		MagicXSign_Exception.trace("MagicXSign_DB", message, 2, 101);
		long rows = this.database.insert(tableName, null, newTable);
		MagicXSign_Exception.trace("MagicXSign_DB", "Insert Return=" + rows, 2, 101);
		// SQLiteDatabase.insert reports a failure as -1 instead of throwing.
		if (rows < 0L) {
			bReturn = false;
			MagicXSign_Exception.trace("MagicXSign_DB", 2503,
					"Write Cert To DB is Failed", 2, 301);
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "InsertCert", 3, 101);
		return bReturn;
	}

	/**
	 * Rewrites the snapshot row's certificates and keys with one key replaced: keyType 0 or 1
	 * replaces the sign key and 2 replaces the KM key. Returns false when certs is null or keyType
	 * is unsupported. The snapshot still holds the old key until loadCerts runs again.
	 */
	public final synchronized boolean updateKey(int certIndex, int keyType,
			byte[] key) throws Exception {
		boolean bReturn = false;

		if (this.certs != null) {
			CertRecord cert = (CertRecord) this.certs.get(certIndex);
			int pkiType = cert.pkiType;
			int certType = cert.certType;
			String dn = cert.dn;

			switch (keyType) {
			case 0:
			case 1:
				bReturn = updateCert(pkiType, certType, keyType, certIndex, dn,
						cert.signCert, key, cert.kmCert, cert.kmKey);
				break;
			case 2:
				bReturn = updateCert(pkiType, certType, keyType, certIndex, dn,
						cert.signCert, cert.signKey, cert.kmCert, key);
				break;
			default:
				MagicXSign_Exception.trace("MagicXSign_DB",
						"Not Supported Key Type[" + keyType + "]", 2, 201);
			}

			MagicXSign_Exception.trace("MagicXSign_DB", "Result=" + 0, 2, 101);
		}
		if (!bReturn) {
			MagicXSign_Exception.trace("MagicXSign_DB", 2506,
					"Update Key To DB is Failed", 2, 301);
		}
		MagicXSign_Exception.trace("MagicXSign_DB", "UpdateKey", 3, 101);
		return bReturn;
	}

	/**
	 * keyType 2 returns the KM certificate and any other value returns the sign certificate. The
	 * array is the snapshot's own reference, and certs must be loaded.
	 */
	public final synchronized byte[] getCertificate(int certIndex, int keyType)
			throws Exception {
		if (keyType == 1)
			return ((CertRecord) this.certs.get(certIndex)).signCert;
		if (keyType == 2)
			return ((CertRecord) this.certs.get(certIndex)).kmCert;
		return ((CertRecord) this.certs.get(certIndex)).signCert;
	}

	/**
	 * Returns 0 before the first loadCerts, since certs is still null.
	 */
	public final synchronized int getCertCount() throws Exception {
		int certCount = 0;
		MagicXSign_Exception.trace("MagicXSign_DB", "GetCertCount", 1, 101);
		if (this.certs != null) {
			certCount = this.certs.size();
		}
		MagicXSign_Exception.trace("MagicXSign_DB",
				"Count=" + certCount, 2, 101);
		MagicXSign_Exception.trace("MagicXSign_DB", "GetCertCount", 3, 101);
		return certCount;
	}

	/**
	 * Uses the same keyType mapping as getCertificate, for the private keys.
	 */
	public final synchronized byte[] getKey(int certIndex, int keyType)
			throws Exception {
		if (keyType == 1)
			return ((CertRecord) this.certs.get(certIndex)).signKey;
		if (keyType == 2)
			return ((CertRecord) this.certs.get(certIndex)).kmKey;
		return ((CertRecord) this.certs.get(certIndex)).signKey;
	}

	// Adds the key type columns to the legacy per-PKI tables when NPKI lacks them
	public final void addKeyTypeColumns() throws Exception {
		// The shape of NPKI alone decides whether all four legacy tables get the new columns.
		String tableName = "NPKI";

		try {
			this.database = this.dbHelper.getWritableDatabase();
		} catch (SQLiteException localSQLiteException) {
			this.database = this.dbHelper.getReadableDatabase();
		}

		int count = 0;
		boolean isDBUpgradError = false;
		// table_info returns one row per column, and zero rows when NPKI does not exist, so count
		// is 0 and nothing is altered.
		String versionDBQuery = "PRAGMA table_info(" + tableName + ");";
		Cursor c = this.database.rawQuery(versionDBQuery, null);
		int nameCol = c.getColumnIndex("name");
		count = c.getCount();
		c.moveToFirst();

		// With exactly six columns, the loop stops at the first KEY_TYPE_SIGN. isDBUpgradError
		// stays true only if no column has that name.
		if (count == 6) {
			do {
				String columnName = c.getString(nameCol);
				isDBUpgradError = !columnName.equals("KEY_TYPE_SIGN");
			} while ((isDBUpgradError) && (c.moveToNext()));
		}

		if ((count == 6) && (isDBUpgradError)) {
			String existQueryForTable = "SELECT count(*) FROM sqlite_master WHERE"
					+ " type='table' AND name='"
					+ tableName
					+ "';";
			c = this.database.rawQuery(existQueryForTable, null);

			c.moveToFirst();
			// count(*) always yields one row, so numOfExistTableName is 1 when the table exists
			// and 0 when it does not.
			int resultCount = c.getCount();
			int numOfExistTableName = 0;
			if (resultCount == 1) {
				numOfExistTableName = c.getInt(0);
				if (numOfExistTableName == 1) {
					// Adds both flag columns, then marks every CERT_TYPE 3 row as holding a sign
					// key. Rows with other cert types keep NULL flags.
					String addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_SIGN integer;";
					this.database.execSQL(addColumn);
					addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_KM integer;";
					this.database.execSQL(addColumn);
					String signCertType = "UPDATE " + tableName
							+ " SET KEY_TYPE_SIGN = 1"
							+ " WHERE CERT_TYPE = 3;";
					this.database.execSQL(signCertType);
				}
			}

			tableName = "GPKI";
			existQueryForTable = "SELECT count(*) FROM sqlite_master WHERE"
					+ " type='table' AND name='" + tableName + "';";
			c = this.database.rawQuery(existQueryForTable, null);

			c.moveToFirst();
			resultCount = c.getCount();
			if (resultCount == 1) {
				numOfExistTableName = c.getInt(0);
				if (numOfExistTableName == 1) {
					String addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_SIGN integer;";
					this.database.execSQL(addColumn);
					addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_KM integer;";
					this.database.execSQL(addColumn);
					String signCertType = "UPDATE " + tableName
							+ " SET KEY_TYPE_SIGN = 1"
							+ " WHERE CERT_TYPE = 3;";
					this.database.execSQL(signCertType);
				}
			}

			tableName = "PPKI";
			existQueryForTable = "SELECT count(*) FROM sqlite_master WHERE"
					+ " type='table' AND name='" + tableName + "';";
			c = this.database.rawQuery(existQueryForTable, null);

			c.moveToFirst();
			resultCount = c.getCount();
			if (resultCount == 1) {
				numOfExistTableName = c.getInt(0);
				if (numOfExistTableName == 1) {
					String addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_SIGN integer;";
					this.database.execSQL(addColumn);
					addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_KM integer;";
					this.database.execSQL(addColumn);
					String signCertType = "UPDATE " + tableName
							+ " SET KEY_TYPE_SIGN = 1"
							+ " WHERE CERT_TYPE = 3;";
					this.database.execSQL(signCertType);
				}
			}

			tableName = "MPKI";
			existQueryForTable = "SELECT count(*) FROM sqlite_master WHERE"
					+ " type='table' AND name='" + tableName + "';";
			c = this.database.rawQuery(existQueryForTable, null);

			c.moveToFirst();
			resultCount = c.getCount();
			if (resultCount == 1) {
				numOfExistTableName = c.getInt(0);
				if (numOfExistTableName == 1) {
					String addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_SIGN integer;";
					this.database.execSQL(addColumn);
					addColumn = "ALTER TABLE " + tableName
							+ " ADD COLUMN KEY_TYPE_KM integer;";
					this.database.execSQL(addColumn);
					String signCertType = "UPDATE " + tableName
							+ " SET KEY_TYPE_SIGN = 1"
							+ " WHERE CERT_TYPE = 3;";
					this.database.execSQL(signCertType);
				}
			}
		}

		// Also closes any cursor left open by loadCerts.
		this.close();
	}

	/**
	 * One PKI row as copied by loadCerts; KEY_TYPE_SIGN and KEY_TYPE_KM are not kept.
	 */
	private final class CertRecord {
		public int certType;
		public byte[] kmCert;
		public byte[] kmKey;
		public String dn;
		public byte[] signKey;
		public byte[] signCert;
		public int pkiType;

		public CertRecord() {
		}
	}

	private static final class CertDbHelper extends SQLiteOpenHelper {
		/**
		 * Only bit 8 is read, in onUpgrade, to recreate MPKI; the outer class always passes 15.
		 */
		private int pkiTypeMask = 0;

		public CertDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version, int pkiTypeMask) {
			// The version parameter is not used: the schema version is fixed at 3 and no cursor
			// factory is set.
			super(context, name, null, 3);
			this.pkiTypeMask = pkiTypeMask;
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			// Dropping first keeps the CREATE from failing on an existing table. The column order
			// here is what the outer class's positional reads rely on.
			db.execSQL("DROP TABLE IF EXISTS PKI");
			db.execSQL("CREATE TABLE PKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer, " + " KEY_TYPE_SIGN integer, KEY_TYPE_KM integer, PKI_TYPE integer );");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Replaces any MPKI with an empty table that already has the flag columns.
			if (oldVersion < 2) {
				if ((this.pkiTypeMask & 0x8) != 0) {
					db.execSQL("DROP TABLE IF EXISTS MPKI");
					db.execSQL("create table MPKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer, KEY_TYPE_SIGN integer, KEY_TYPE_KM integer )");
				}
			}

			if (oldVersion < 3) {
				// Copying and dropping sit in one try, so an error in any step runs ROLLBACK. The
				// exception is printed, not rethrown.
				db.execSQL("BEGIN;");
				try {
					List<ContentValues> cvList = new ArrayList<>();
					// PKI is rebuilt empty, so only rows copied below survive.
					db.execSQL("DROP TABLE IF EXISTS PKI");
					db.execSQL("CREATE TABLE PKI (DN text primary key, SIGN_CERT BLOB, SIGN_KEY BLOB, KM_CERT BLOB, KM_KEY BLOB, CERT_TYPE integer, "
							+ "\t\t\t\t\t\tKEY_TYPE_SIGN integer, KEY_TYPE_KM integer, PKI_TYPE integer );");

					// Copy the rows of each legacy table into PKI, tagged with its PKI type
					if (cvList.size() > 0) cvList.clear();
					String query = "SELECT * FROM GPKI";
					// A source table that does not exist makes rawQuery throw, which sends control
					// to ROLLBACK and cancels the whole merge.
					Cursor cur = db.rawQuery(query, null);
					int count = cur.getColumnCount();

					// Rows are gathered first and inserted afterwards, so this cursor is fully
					// walked before PKI is written.
					while (cur.moveToNext()) {
						ContentValues cv = new ContentValues();

						cv.put("DN", cur.getString(0));
						cv.put("SIGN_CERT", cur.getBlob(1));
						cv.put("SIGN_KEY", cur.getBlob(2));
						cv.put("KM_CERT", cur.getBlob(3));
						cv.put("KM_KEY", cur.getBlob(4));
						cv.put("CERT_TYPE", Integer.valueOf(cur.getInt(5)));

						// More than six columns means the flag columns exist at positions 6 and 7.
						// A six-column table gets sign flag 1 and a NULL KM flag.
						if (count > 6) {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(cur.getInt(6)));
							cv.put("KEY_TYPE_KM", Integer.valueOf(cur.getInt(7)));
						} else {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(1));
							cv.put("KEY_TYPE_KM", (byte[]) null);
						}

						// GPKI rows become type 2, NPKI 1, PPKI 4 and MPKI 8.
						cv.put("PKI_TYPE", Integer.valueOf(2));

						cvList.add(cv);
					}

					for (int i = 0; i < cvList.size(); i++) {
						// DN is the primary key, so a DN found in two legacy tables makes the
						// second insert throw and rolls everything back.
						db.insertOrThrow("PKI", null, cvList.get(i));
					}

					if (cvList.size() > 0) cvList.clear();
					query = "SELECT * FROM NPKI";
					cur = db.rawQuery(query, null);
					count = cur.getColumnCount();

					while (cur.moveToNext()) {
						ContentValues cv = new ContentValues();

						cv.put("DN", cur.getString(0));
						cv.put("SIGN_CERT", cur.getBlob(1));
						cv.put("SIGN_KEY", cur.getBlob(2));
						cv.put("KM_CERT", cur.getBlob(3));
						cv.put("KM_KEY", cur.getBlob(4));
						cv.put("CERT_TYPE", Integer.valueOf(cur.getInt(5)));

						if (count > 6) {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(cur.getInt(6)));
							cv.put("KEY_TYPE_KM", Integer.valueOf(cur.getInt(7)));
						} else {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(1));
							cv.put("KEY_TYPE_KM", (byte[]) null);
						}

						cv.put("PKI_TYPE", Integer.valueOf(1));

						cvList.add(cv);
					}

					for (int i = 0; i < cvList.size(); i++) {
						db.insertOrThrow("PKI", null, cvList.get(i));
					}

					if (cvList.size() > 0) cvList.clear();
					query = "SELECT * FROM PPKI";
					cur = db.rawQuery(query, null);
					count = cur.getColumnCount();

					while (cur.moveToNext()) {
						ContentValues cv = new ContentValues();

						cv.put("DN", cur.getString(0));
						cv.put("SIGN_CERT", cur.getBlob(1));
						cv.put("SIGN_KEY", cur.getBlob(2));
						cv.put("KM_CERT", cur.getBlob(3));
						cv.put("KM_KEY", cur.getBlob(4));
						cv.put("CERT_TYPE", Integer.valueOf(cur.getInt(5)));

						if (count > 6) {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(cur.getInt(6)));
							cv.put("KEY_TYPE_KM", Integer.valueOf(cur.getInt(7)));
						} else {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(1));
							cv.put("KEY_TYPE_KM", (byte[]) null);
						}

						cv.put("PKI_TYPE", Integer.valueOf(4));

						cvList.add(cv);
					}

					for (int i = 0; i < cvList.size(); i++) {
						db.insertOrThrow("PKI", null, cvList.get(i));
					}

					if (cvList.size() > 0) cvList.clear();
					query = "SELECT * FROM MPKI";
					cur = db.rawQuery(query, null);
					count = cur.getColumnCount();

					while (cur.moveToNext()) {
						ContentValues cv = new ContentValues();

						cv.put("DN", cur.getString(0));
						cv.put("SIGN_CERT", cur.getBlob(1));
						cv.put("SIGN_KEY", cur.getBlob(2));
						cv.put("KM_CERT", cur.getBlob(3));
						cv.put("KM_KEY", cur.getBlob(4));
						cv.put("CERT_TYPE", Integer.valueOf(cur.getInt(5)));

						if (count > 6) {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(cur.getInt(6)));
							cv.put("KEY_TYPE_KM", Integer.valueOf(cur.getInt(7)));
						} else {
							cv.put("KEY_TYPE_SIGN", Integer.valueOf(1));
							cv.put("KEY_TYPE_KM", (byte[]) null);
						}

						cv.put("PKI_TYPE", Integer.valueOf(8));

						cvList.add(cv);
					}

					for (int i = 0; i < cvList.size(); i++) {
						db.insertOrThrow("PKI", null, cvList.get(i));
					}

					// The legacy tables are dropped only after all four copies have succeeded.
					db.execSQL("DROP TABLE IF EXISTS NPKI");
					db.execSQL("DROP TABLE IF EXISTS GPKI");
					db.execSQL("DROP TABLE IF EXISTS PPKI");
					db.execSQL("DROP TABLE IF EXISTS MPKI");

					db.execSQL("COMMIT;");
				} catch (SQLiteException e) {
					db.execSQL("ROLLBACK;");
					e.printStackTrace();
				} catch (Exception e) {
					db.execSQL("ROLLBACK;");
					e.printStackTrace();
				}
			}
		}

		/**
		 * Replaces the default handler, which throws, so a file stored at a higher version opens
		 * without changes.
		 */
		@Override
		public final void onDowngrade(SQLiteDatabase db, int version, int i) {}
	}
}
