package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.project.Project;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "sqlite-file" project store: the example project converted to a database and read back,
 * and the background job leaving a project that does not convert as it was.
 */
class XmlToSqlConverterTest {

    @TempDir
    Path dir;

    private static void set(String name, String value) {
        ConfigRegistry.instance.definitions.get(name).value = value;
    }

    @BeforeEach
    void settings() {
        ConfigRegistry.instance.initialise();
        set("project.dir", dir.toString());
        set("project.default", "HOME");
    }

    @Test
    void theConvertedExampleLoadsBackWithTheSameNetworksAndGroups() throws Exception {
        Files.copy(Paths.get("example/project/HOME.xml"), dir.resolve("HOME.xml"));
        TagDatabase fromXml = TagDatabase.create();
        fromXml.loadFromFileWithUrl("HOME", dir.resolve("HOME.xml").toUri().toURL());

        XmlToSqlConverter.convert("HOME", "HOME");
        SqliteFileProjectStore store = new SqliteFileProjectStore(dir.toString());
        Project project = store.createProject("HOME");
        store.openProject(project);

        assertTrue(new File(dir.toFile(), "HOME/HOME.db").isFile());
        TagDatabase fromDb = project.getTagDatabase();
        assertEquals(fromXml.formatXml(CBusTagDatabase.toXml(fromXml.getInstallation())),
                fromDb.formatXml(CBusTagDatabase.toXml(fromDb.getInstallation())));
        assertEquals("Kitchen", fromDb.getTagNameForAddress("254/56/1"));
        assertEquals("254", project.getNetworks().get(0).name);
        ComponentRegistry.unregister(project);
    }

    @Test
    void aProjectThatFailsToConvertKeepsItsXml() throws Exception {
        set("project.store", "sqlite-file");
        File broken = dir.resolve("BROKEN.xml").toFile();
        Files.write(broken.toPath(), "<Installation><Project>".getBytes(StandardCharsets.UTF_8));

        new ProjectXmlToSqlJob().run();

        assertTrue(broken.isFile());
        assertFalse(new File(dir.toFile(), "BROKEN/BROKEN.db").exists());
    }
}
