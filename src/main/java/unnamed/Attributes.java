/*
 * Three attribute keys, Value, MinSize and MaxSize, as enum constants.
 */
package unnamed;

public enum Attributes
{
    Value, MinSize, MaxSize
}
