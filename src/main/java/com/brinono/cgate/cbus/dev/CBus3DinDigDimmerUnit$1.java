/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.brinono.cgate.cbus.dev;

class CBus3DinDigDimmerUnit$1 {}
