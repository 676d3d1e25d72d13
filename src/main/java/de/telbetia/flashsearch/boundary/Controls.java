/*
 * Keeps the entries of editable combo boxes across runs using the user preferences tree.
 * makePersistableItems loads the saved list under the box's lowercased id and saves again each
 * time the editor loses focus. storeComboBoxItems and getComboBoxItems share one format: up to ten
 * non-empty, distinct entries joined by "||" under the key "items".
 */
package de.telbetia.flashsearch.boundary;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.apache.commons.lang3.StringUtils;

public class Controls {

    /**
     * The combo box must have an id, since getId().toLowerCase() names the preferences node.
     */
    public static void makePersistableItems(ComboBox<String> comboBox) {
        ObservableList<String> storedItems = FXCollections.observableArrayList();
        storedItems.addAll(getComboBoxItems(comboBox.getId().toLowerCase()));
        comboBox.setItems(storedItems);
        comboBox.getEditor().focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // Reacts only to focus loss, and then saves even if no new text was added.
            if (oldValue && !newValue) {
                final String text = comboBox.getEditor().getText();
                if (StringUtils.isNotEmpty(text) && !comboBox.getItems().contains(text)) {
                    // Add text to combo items list
                    comboBox.getItems().add(0, text);
                    // Inserting at index 0 keeps the newest entry first, so limit(10) in
                    // storeComboBoxItems keeps the ten newest.
                    comboBox.setValue(text);
                }
                try {
                    storeComboBoxItems(comboBox.getItems(), comboBox.getId().toLowerCase());
                } catch (BackingStoreException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }


    public static void storeComboBoxItems(final List<String> items, final String id)
            throws BackingStoreException {
        final Preferences node = Preferences.userNodeForPackage(Controls.class);
        final Preferences idNode = node.node(id);
        idNode.clear();
        // Example: ["b","a","b",""] is stored as "b||a".
        idNode.put("items", items.stream().filter(StringUtils::isNotEmpty).distinct().limit(10).collect(Collectors.joining("||")));
        idNode.flush();
    }


    public static List<String> getComboBoxItems(final String id) {
        final Preferences node = Preferences.userNodeForPackage(Controls.class);
        final Preferences idNode = node.node(id);
        final String itemStr = idNode.get("items", "");
        // The default "" splits to [""], which the filter drops, giving an empty list.
        return Arrays.asList(itemStr.split("\\|\\|")).
                stream().
                filter(StringUtils::isNotEmpty).
                distinct().
                collect(Collectors.toList());
    }


}
