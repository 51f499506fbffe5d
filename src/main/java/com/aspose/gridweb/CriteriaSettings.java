package com.aspose.gridweb;

// Switches for criteria text matching.
class CriteriaSettings {
    boolean useWildcards = true;
}
