/*
 * Presents a list of SitePermission objects as four columns: domain, status label, duration label
 * and the last consent value. setPermissions replaces the list and tells listening tables to
 * reload every row, and getPermission returns the object behind a row.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modèle de table pour les permissions de site
 */
class SitePermissionTableModel extends AbstractTableModel {

    private final String[] columnNames = {"Domaine", "Statut", "Durée", "Dernier consentement"};
    /**
     * Raw list of SitePermission items. It is null until the first setPermissions call, and the
     * row count and getValueAt treat that as an empty table.
     */
    private List permissions;

    public void setPermissions(final List permissions) {
        this.permissions = permissions;
        fireTableDataChanged();
    }

    public SitePermission getPermission(final int rowIndex) {
        // Out-of-range indexes, including -1 for no selection, return null instead of throwing.
        if (rowIndex >= 0 && rowIndex < this.permissions.size()) {
            return (SitePermission) this.permissions.get(rowIndex);
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return this.permissions != null ? this.permissions.size() : 0;
    }

    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public String getColumnName(final int column) {
        return this.columnNames[column];
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        if (this.permissions == null || rowIndex >= this.permissions.size()) {
            return null;
        }

        final SitePermission permission = (SitePermission) this.permissions.get(rowIndex);

        switch (columnIndex) {
            case 0: // Domaine
                return permission.getDomain();
            case 1: // Statut
                // These labels are the exact strings that StatusCellRenderer colours.
                return permissionTypeLabel(permission.getPermissionType());
            case 2: // Durée
                return durationLabel(permission.getConsentDurationMinutes());
            case 3: // Dernier consentement
                return permission.getLastConsentGiven();
            default:
                return null;
        }
    }

    private String permissionTypeLabel(final SitePermission.PermissionType type) {
        switch (type) {
            case APPROVED: return "Approuvé";
            case BLOCKED: return "Bloqué";
            case ASK_CONSENT: return "Demander";
            default: return "Inconnu";
        }
    }

    private String durationLabel(final Integer minutes) {
        if (minutes == null) return "Par défaut";
        // The checks run in order, so -1 and 0 are caught before the ranges. Integer division
        // truncates: 90 gives "1h", and 3000 gives "2j" because 3000 / 1440 = 2.
        if (minutes == -1) return "Sans limite";
        if (minutes == 0) return "À chaque fois";
        if (minutes < 60) return minutes + " min";
        if (minutes < 1440) return (minutes / 60) + "h";
        return (minutes / 1440) + "j";
    }
}
