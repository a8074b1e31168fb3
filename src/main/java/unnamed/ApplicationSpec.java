package unnamed;

import java.lang.reflect.Constructor;

/**
 * One entry of the application specification: a name, the addresses it covers and the class
 * that implements it.
 */
public class ApplicationSpec {

    public String name;

    public String description;

    /**
     * minAddress and maxAddress bound the addresses this application may use.
     */
    public int minAddress;

    public int maxAddress;

    public int defaultAddress;

    public String className;

    public Class loadedClass;

    public Constructor constructor;
}
