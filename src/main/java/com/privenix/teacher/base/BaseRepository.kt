/*
 * Empty abstract base class for repositories, with no members.
 */
package com.privenix.teacher.base

abstract class BaseRepository
