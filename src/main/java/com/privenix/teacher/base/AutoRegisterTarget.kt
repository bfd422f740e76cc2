/*
 * Marker interface with no members, the type AutoRegisterManager accepts.
 */
package com.privenix.teacher.base

interface AutoRegisterTarget
