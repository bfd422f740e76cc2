/*
 * Checks the shared rules as plain JUnit with no runner: how a use case reports a throw, how
 * filters map to and from their stored numbers, how value classes read their codes, and that Glide
 * transformations keep their settings apart in cache keys.
 */
package com.privenix.teacher

import com.privenix.teacher.base.UseCaseNoR
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.EvaluationStatus
import com.privenix.teacher.domain.Grade
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.util.formatSimpleTime
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import hx.infrastructure.glide.transformation.BorderedRoundedCornersTransformation
import hx.infrastructure.glide.transformation.IndependentRoundedCornersTransformation
import java.security.MessageDigest
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the shared code that every part rests on: use cases, filters and value classes. */
class SharedRulesTest {

    @Test
    fun useCaseTurnsAThrowIntoFailureAfterOnFailure() = runBlocking {
        val seen = mutableListOf<Throwable>()
        // doExecute succeeds for a positive param and throws otherwise. execute must catch the
        // throw, hand it to onFailure and return it wrapped in Failure. A success leaves onFailure
        // uncalled, so seen ends with exactly one throwable.
        val useCase = object : UseCaseNoR<Int>() {
            override suspend fun doExecute(param: Int): ActionResult =
                if (param > 0) ActionResult.Success else throw IllegalArgumentException("negative")

            override suspend fun onFailure(throwable: Throwable) {
                seen += throwable
            }
        }
        assertSame(ActionResult.Success, useCase.execute(1))
        val failure = useCase.execute(-1) as ActionResult.Failure
        assertEquals("negative", failure.throwable.message)
        assertEquals(listOf(failure.throwable), seen)
    }

    @Test
    fun filtersRoundTripTheirSentinels() {
        // ALL must survive the round trip through its number. For classrooms, -1 reads back as ALL
        // while a real id such as 7 stays itself.
        assertEquals(UserTypeFilter.ALL, UserTypeFilter.fromNonNullInt(UserTypeFilter.ALL.toNonNullInt()))
        assertTrue(UserTypeFilter.fromNonNullInt(1).isVip())
        assertFalse(UserTypeFilter.JUST_EXP.isVip())
        assertEquals(ClassroomFilter.ALL, ClassroomFilter.fromNonNullLong(-1))
        assertEquals(7L, ClassroomFilter.fromNonNullLong(7).toNonNullLong())
    }

    @Test
    fun valueClassesReadTheirCodes() {
        assertEquals("3年级", Grade(3).toString())
        assertEquals("大班", Grade(9).toString())
        assertEquals("其他", Grade(0).toString())
        // Status 2 counts as true but not as really evaluated.
        assertTrue(EvaluationStatus(2).toBoolean())
        assertFalse(EvaluationStatus(2).realEvaluated())
        // A color given with its alpha digits last comes back with them first: #FF000080 becomes
        // #80FF0000.
        assertEquals("#80FF0000", CanvasPolygon.V3("#FF000080", 3, 0, emptyList()).color)
        // Milliseconds round to the nearest second, so 65.4 s shows as 1:05 and 119.6 s as 2:00.
        assertEquals("1:05", formatSimpleTime(65_400))
        assertEquals("2:00", formatSimpleTime(119_600))
    }

    @Test
    fun roundedCornerTransformationsKeyEachSettingApart() {
        // Hashes each transformation's disk cache key, so settings that differ must feed different
        // bytes; otherwise Glide would serve one setting's cached bitmap for another.
        fun key(t: BitmapTransformation) = MessageDigest.getInstance("SHA-256").also { t.updateDiskCacheKey(it) }.digest().toList()
        assertNotEquals(key(BorderedRoundedCornersTransformation(7f, 3f, 0)), key(BorderedRoundedCornersTransformation(0f, 6f, 0)))
        assertNotEquals(key(IndependentRoundedCornersTransformation(leftTop = 7f)), key(IndependentRoundedCornersTransformation(rightTop = 3f)))
    }
}
