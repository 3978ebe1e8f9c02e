/*
 * Decides which rows of the history table stay visible by testing each active criterion in turn
 * and rejecting the row at the first mismatch. A criterion is inactive when its value is empty,
 * null or the "all" label, so a filter with every criterion inactive shows every row.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Filters history rows by column index: 1 site, 2 documents, 3 level, 4 type, 8 result. All
 * active criteria must match.
 */
class HistoryRowFilter extends RowFilter<DefaultTableModel, Integer> {
    final String searchText;
    final String siteFilter;
    final AssuranceLevel assuranceLevel;
    final SignType signType;
    final String resultFilter;
    final HistoryViewerDialog historyViewerDialog;

    /**
     * Only searchText must be non-null, since isEmpty is called on it; site, level and type may be
     * null, which turns their test off.
     */
    HistoryRowFilter(HistoryViewerDialog historyViewerDialog, String searchText, String siteFilter, AssuranceLevel assuranceLevel, SignType signType, String resultFilter) {
        this.historyViewerDialog = historyViewerDialog;
        this.searchText = searchText;
        this.siteFilter = siteFilter;
        this.assuranceLevel = assuranceLevel;
        this.signType = signType;
        this.resultFilter = resultFilter;
    }

    @Override
    public boolean include(final Entry<? extends DefaultTableModel, ? extends Integer> entry) {
        final int rowIndex = entry.getIdentifier();

        // Recherche de texte
        if (!this.searchText.isEmpty()) {
            // This is a substring match against the lowercased document names; the search text
            // itself is compared exactly as given.
            final String documentNames = entry.getStringValue(2).toLowerCase();
            if (!documentNames.contains(this.searchText)) {
                return false;
            }
        }

        // Filtre par site
        if (this.siteFilter != null && !"Tous les sites".equals(this.siteFilter)) {
            final String originSite = entry.getStringValue(1);
            if (!this.siteFilter.equals(originSite)) {
                return false;
            }
        }

        // Filtre par niveau d'assurance
        if (this.assuranceLevel != null) {
            final String level = entry.getStringValue(3);
            // Level and type cells are compared with the enum constant's name(), so those columns
            // must hold exactly that text.
            if (!this.assuranceLevel.name().equals(level)) {
                return false;
            }
        }

        // Filtre par type de signature
        if (this.signType != null) {
            final String type = entry.getStringValue(4);
            if (!this.signType.name().equals(type)) {
                return false;
            }
        }

        // Filtre par résultat
        if (!"Tous".equals(this.resultFilter)) {
            // Column 8 is read as a boolean; "Réussi" keeps only successes, "Échoué" keeps only
            // failures, and any other value keeps the row.
            final boolean isSuccess = (boolean) entry.getValue(8);
            if ("Réussi".equals(this.resultFilter) && !isSuccess) {
                return false;
            }
            if ("Échoué".equals(this.resultFilter) && isSuccess) {
                return false;
            }
        }

        return true;
    }
}
