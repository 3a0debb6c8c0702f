// Stand-in for the Ion library (com.amazon.ion, not fetched): the container types this project writes.
package com.amazon.ion;

public enum IonType {
    STRUCT, LIST
}
