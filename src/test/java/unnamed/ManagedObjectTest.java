/*
 * Exercises ManagedObject's attribute and method tables through access contexts of different
 * levels. EventLevel starts at 5, is written at level 3 and read at level 2, and is mirrored into
 * signature.eventLevel. A write from a level-2 caller is refused, and so is the value 10; in both
 * cases 5 is kept. gc is the only method name listed; a level-3 caller may invoke it, but a
 * level-2 caller may not. Names match in any case, and unknown names raise the not-found
 * exceptions.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodSecurityException;
import com.brinono.cgate.sys.expose.ParameterNotFoundException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;
import com.brinono.cgate.sys.expose.ParameterSecurityException;

import java.util.StringTokenizer;

import org.junit.jupiter.api.Test;

class ManagedObjectTest {

    @Test
    void attributeIsSetAndReadThroughItsTable() throws Exception {
        ManagedObject object = new ManagedObject();

        // Level 3 may write, and the lower-case read below finds the same attribute.
        object.setAttribute("EventLevel", "7", new AccessContext(3));

        assertEquals("7", object.getAttribute("eventlevel", new AccessContext(2)));
        // The setter also updates the signature's eventLevel field.
        assertEquals(7, object.signature.eventLevel);
    }

    @Test
    void setBeyondTheCallersLevelIsRefused() throws Exception {
        ManagedObject object = new ManagedObject();

        // Level 2 may read EventLevel but not write it, so the default 5 stays.
        assertThrows(ParameterSecurityException.class,
            () -> object.setAttribute("EventLevel", "1", new AccessContext(2)));
        assertEquals("5", object.getAttribute("EventLevel", new AccessContext(2)));
    }

    @Test
    void valueOutsideTheRangeIsRefusedAndTheOldValueKept() throws Exception {
        ManagedObject object = new ManagedObject();

        // 10 lies outside the accepted range, and both the attribute and the field keep 5.
        assertThrows(ParameterOutOfRangeException.class,
            () -> object.setAttribute("EventLevel", "10", new AccessContext(3)));
        assertEquals("5", object.getAttribute("EventLevel", new AccessContext(2)));
        assertEquals(5, object.signature.eventLevel);
    }

    @Test
    void unknownAttributeIsNotFound() {
        ManagedObject object = new ManagedObject();

        assertThrows(ParameterNotFoundException.class,
            () -> object.getAttribute("NoSuchAttribute", new AccessContext(9)));
    }

    @Test
    void gcIsInvokedThroughTheMethodTable() throws Exception {
        ManagedObject object = new ManagedObject();

        // GC in upper case finds the gc entry; an empty tokenizer and a null last argument are
        // enough for it.
        MethodResult result = object.invokeMethod("GC", new AccessContext(3), new StringTokenizer(""), null);

        assertTrue(result.completed);
        // getMethodNames lists gc alone, in lower case.
        assertEquals("gc", object.getMethodNames());
    }

    @Test
    void methodBelowItsLevelIsRefused() {
        ManagedObject object = new ManagedObject();

        // Level 2 is below what gc needs, while level 3 succeeded above.
        assertThrows(MethodSecurityException.class,
            () -> object.invokeMethod("gc", new AccessContext(2), new StringTokenizer(""), null));
    }

    @Test
    void unknownMethodIsNotFound() {
        ManagedObject object = new ManagedObject();

        // Even level 9 cannot invoke a name that is not in the table.
        assertThrows(MethodNotFoundException.class,
            () -> object.invokeMethod("nosuch", new AccessContext(9), new StringTokenizer(""), null));
    }
}
