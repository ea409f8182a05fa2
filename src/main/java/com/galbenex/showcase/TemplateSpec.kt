/*
 * Pairs a layout kind with a numeric capacity for a template.
 */
package com.galbenex.showcase

data class TemplateSpec(val kind: LayoutKind, val capacity: Double)
