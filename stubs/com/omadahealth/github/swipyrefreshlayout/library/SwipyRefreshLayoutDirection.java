// Replacement for the SwipyRefreshLayout library, which no registry serves: the edge a pull
// started from.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM
}
