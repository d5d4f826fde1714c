// Stand-ins for types of the billing library that ir/bridavio/poolakey/j/c/a.kt names (the rest of
// that library is not in this repository). Plain types with no behaviour.
package ir.bridavio.poolakey

class f_2

class i_2
