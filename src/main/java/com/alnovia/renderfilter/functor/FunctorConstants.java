/*
 * Final class that declares no members and so adds no constants or behaviour.
 */
package com.alnovia.renderfilter.functor;

public final class FunctorConstants {
}
