package com.brinono.cgate.sys;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.EventFilePrinter;
import unnamed.ManagedObject;

class SysEventTest {

    @TempDir
    Path dir;

    @Test
    void eventBelowObjectLevelIsNotWritten() throws Exception {
        SysEvent.setOutputEnabled(false);
        ManagedObject object = new ManagedObject();
        object.signature.setName("leveltest", null, false);
        // The object's EventLevel attribute carries the level to its signature.
        object.setAttribute("EventLevel", "3", new AccessContext(5));
        Path file = dir.resolve("events.txt");
        EventFilePrinter printer = new EventFilePrinter();
        printer.open(file.toString());

        SysEvent.log(5, 701, object.signature, "too detailed");
        SysEvent.log(3, 702, object.signature, "at the object's level");
        printer.writer.flush();

        String text = Files.readString(file);
        assertFalse(text.contains("too detailed"));
        assertTrue(text.contains(" 702 leveltest at the object's level"));
    }
}
