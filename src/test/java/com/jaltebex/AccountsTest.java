/*
 * Checks the account picker of the main window against an accounts file written before startup.
 * Both saved logins must be listed, choosing one must fill in its password, and the delete button
 * must remove it from the list and from the file.
 */
package com.jaltebex;

import com.jaltebex.engine.Base;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;

import org.junit.jupiter.api.Test;

import static com.jaltebex.Fixture.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AccountsTest {

    /** Сохранённые аккаунты видны при запуске, выбор подставляет пароль, кнопка удаляет аккаунт из списка и файла */
    @Test
    void savedAccountsFillPasswordAndCanBeDeleted() throws Exception {
        Fixture.start();
        Fixture.cleanAppData();
        // The file is written after cleanAppData and before startMain, so Main reads these two
        // accounts at startup; Steve has a non-empty password so that the fill-in can be seen.
        Files.writeString(Base.getAccountsJson().toPath(), "{\"accounts\":[{\"mojang\":false,\"login\":\"Alex\",\"pass\":\"\"},"
                + "{\"mojang\":true,\"login\":\"Steve\",\"pass\":\"secret\"}]}");
        Parent root = Fixture.startMain().getScene().getRoot();
        ComboBox<String> login = (ComboBox<String>) root.lookup("#login");
        // The checks after this block run only once fx has returned, so the delete handler has
        // already run on the FX thread.
        fx(() -> {
            assertTrue(login.getItems().containsAll(List.of("Alex", "Steve")));
            assertTrue(root.lookup("#delAccount").isVisible());
            login.getSelectionModel().select("Steve");
            assertEquals("secret", ((PasswordField) root.lookup("#pass")).getText());
            ((Button) root.lookup("#delAccount")).fire();
            return null;
        });
        assertEquals(List.of("Alex"), login.getItems());
        String saved = Files.readString(Base.getAccountsJson().toPath());
        assertFalse(saved.contains("Steve"));
        assertTrue(saved.contains("Alex"));
    }
}
