package com.zendelix.sdk.api.sync.store

import com.couchbase.lite.ArrayExpression
import com.couchbase.lite.ArrayFunction
import com.couchbase.lite.Expression
import com.couchbase.lite.Function
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject

/**
 * [SyncEngineStore] backed by Couchbase Lite.
 *
 * Contains:
 * - The conversion between [SyncEngineObjectStoreQuery]
 * and a conventional query
 */
class CouchbaseStore : SyncEngineStore {

    /**
     * Builds the WHERE clause for a store query. Every group of conditions is AND-ed onto the base
     * filter. Only the bounding box group and the regex group combine their own entries with OR
     * first. Property names are used as key paths, which is why suffixes such as "[0]" index into
     * arrays.
     */
    private fun createWhereExpression(rawQuery: SyncEngineObjectStoreQuery?): Expression {
        // Only return 'sync_data' documents

        var expression: Expression = Expression.property("type").equalTo(Expression.string("sync_data"))

        // Deleted objects are hidden unless the query explicitly allows them. A null query
        // therefore also hides them.
        if (rawQuery == null || !rawQuery.allowDeletedObjects) {
            expression = expression.and(
                Expression.property("state").notEqualTo(Expression.string(SyncObject.State.DELETED.rawValue))
            )
        }

        // A null query yields only the type and non-deleted filter, so every live sync object
        // matches.
        if (rawQuery == null) {
            return expression
        }

        // Bounding box conditions are OR-ed together and then AND-ed with the rest
        if (rawQuery.containedInBoundingBoxProperties != null || rawQuery.intersectBoundingBoxProperties != null) {
            // Stays null until the first box is added. If both maps are present but empty, no
            // bounding box condition is added at all.
            var boundingBoxExpression: Expression? = null

            // Each value is a point stored as [longitude, latitude], so index 0 is tested against
            // the longitudes and index 1 against the latitudes. Bounds are inclusive. Example:
            // with SW (10, 47) and NE (11, 48), the points [10.5, 47.5] and [11, 48] match and
            // [11.1, 47.5] does not.
            rawQuery.containedInBoundingBoxProperties?.forEach { (property, boundingBox) ->
                val boundingBoxSouthWest = boundingBox.southWest
                val boundingBoxNorthEast = boundingBox.northEast

                val containExpression = Expression.property("$property[0]")
                    .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.longitude))
                    .and(
                        Expression.property("$property[0]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.longitude))
                    )
                    .and(
                        Expression.property("$property[1]")
                            .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.latitude))
                    )
                    .and(
                        Expression.property("$property[1]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.latitude))
                    )

                // The first box becomes the base and later boxes are OR-ed onto it. Contained and
                // intersect boxes share this one OR group, so matching any single box is enough.
                boundingBoxExpression = boundingBoxExpression?.or(containExpression) ?: containExpression
            }

            // Each value is a box stored as two [longitude, latitude] corners, with [0] as the
            // south-west and [1] as the north-east corner. Two boxes overlap when each one starts
            // no later than the other ends, on both axes. Touching edges count as overlap.
            // Example: stored [[9, 46], [10.2, 47.1]] against query SW (10, 47), NE (11, 48)
            // passes all four checks: 9 <= 11, 10.2 >= 10, 46 <= 48 and 47.1 >= 47.
            rawQuery.intersectBoundingBoxProperties?.forEach { (property, boundingBox) ->
                val boundingBoxSouthWest = boundingBox.southWest
                val boundingBoxNorthEast = boundingBox.northEast

                val intersectExpression = Expression.property("$property[0][0]")
                    .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.longitude))
                    .and(
                        Expression.property("$property[1][0]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.longitude))
                    )
                    .and(
                        Expression.property("$property[0][1]")
                            .lessThanOrEqualTo(Expression.doubleValue(boundingBoxNorthEast.latitude))
                    )
                    .and(
                        Expression.property("$property[1][1]")
                            .greaterThanOrEqualTo(Expression.doubleValue(boundingBoxSouthWest.latitude))
                    )

                boundingBoxExpression = boundingBoxExpression?.or(intersectExpression) ?: intersectExpression
            }

            // The combined OR group is AND-ed once, so a box condition cannot override the type or
            // deleted filters.
            boundingBoxExpression?.let { expression = expression.and(it) }
        }

        // Regex conditions are OR-ed together and then AND-ed with the rest
        val regexProperties = rawQuery.regexProperties
        // Comparing with false treats a null map the same as an empty one.
        if (regexProperties?.isEmpty() == false) {
            var regexExpression: Expression? = null
            regexProperties.forEach { (property, pattern) ->
                val regexPropertyExpression = if (pattern.first == null) {
                    Function.lower(Expression.property(property))
                        .regex(Expression.string(pattern.second))
                } else {
                    // With a field name in first, the property is read as an array of objects. The
                    // document matches when any element's field, lowercased, matches the pattern.
                    // "OBJECT" is only the loop variable name that the key path is built on.
                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                        .`in`(Expression.property(property))
                        .satisfies(
                            Function.lower(ArrayExpression.variable("OBJECT.${pattern.first}"))
                                .regex(Expression.string(pattern.second))
                        )
                }

                // Matching any single regex entry is enough; the whole OR group is then AND-ed
                // with the rest.
                regexExpression = regexExpression?.or(regexPropertyExpression) ?: regexPropertyExpression
            }

            regexExpression?.let { expression = expression.and(it) }
        }

        val equalStringProperties = rawQuery.equalStringProperties
        if (equalStringProperties?.isNotEmpty() == true) {
            // Being a map, each property carries one value, and each entry narrows the result
            // further.
            equalStringProperties.forEach { (property, string) -> expression = expression.and(Expression.property(property).equalTo(Expression.string(string))) }
        }

        val equalDoubleProperties = rawQuery.equalDoubleProperties
        if (equalDoubleProperties?.isNotEmpty() == true) {
            equalDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.doubleValue(double)))
            }
        }

        val equalIntegerProperties = rawQuery.equalIntegerProperties
        if (equalIntegerProperties?.isNotEmpty() == true) {
            equalIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.intValue(integer)))
            }
        }

        val equalLongProperties = rawQuery.equalLongProperties
        if (equalLongProperties?.isNotEmpty() == true) {
            equalLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).equalTo(Expression.longValue(long)))
            }
        }

        val trueBooleanProperties = rawQuery.trueBooleanProperties
        if (trueBooleanProperties?.isNotEmpty() == true) {
            // Only an exact boolean true passes; a missing property does not.
            rawQuery.trueBooleanProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).equalTo(Expression.booleanValue(true)))
            }
        }

        val nullOrMissingProperties = rawQuery.nullOrMissingProperties
        if (nullOrMissingProperties?.isNotEmpty() == true) {
            rawQuery.nullOrMissingProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).isNotValued())
            }
        }

        // Not equal

        val notEqualStringProperties = rawQuery.notEqualStringProperties
        // A comparison against a missing or null property is not true in the query language.
        // Documents without the property are therefore excluded by not-equal conditions as well,
        // not kept.
        if (notEqualStringProperties?.isNotEmpty() == true) {
            notEqualStringProperties.forEach { (property, string) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.string(string)))
            }
        }

        val notEqualDoubleProperties = rawQuery.notEqualDoubleProperties
        if (notEqualDoubleProperties?.isNotEmpty() == true) {
            notEqualDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.doubleValue(double)))
            }
        }

        val notEqualIntegerProperties = rawQuery.notEqualIntegerProperties
        if (notEqualIntegerProperties?.isNotEmpty() == true) {
            notEqualIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.intValue(integer)))
            }
        }

        val notEqualLongProperties = rawQuery.notEqualLongProperties
        if (notEqualLongProperties?.isNotEmpty() == true) {
            notEqualLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).notEqualTo(Expression.longValue(long)))
            }
        }

        val falseBooleanProperties = rawQuery.falseBooleanProperties
        if (falseBooleanProperties?.isNotEmpty() == true) {
            // Tests for exact false, so documents where the property is missing or null do not
            // match. That makes this stricter than "not true".
            rawQuery.falseBooleanProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).equalTo(Expression.booleanValue(false)))
            }
        }

        val notNullOrMissingProperties = rawQuery.notNullOrMissingProperties
        if (notNullOrMissingProperties?.isNotEmpty() == true) {
            // isValued requires the property to be present and non-null.
            rawQuery.notNullOrMissingProperties?.forEach { property ->
                expression = expression.and(Expression.property(property).isValued())
            }
        }

        // In and not in

        val anyOfStringProperties = rawQuery.anyOfStringProperties
        if (anyOfStringProperties?.isNotEmpty() == true) {
            anyOfStringProperties.forEach { (property, string) ->
                if (string.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*string.asStringExpressionsArray()))
                }
            }
        }

        val anyOfDoubleProperties = rawQuery.anyOfDoubleProperties
        if (anyOfDoubleProperties?.isNotEmpty() == true) {
            anyOfDoubleProperties.forEach { (property, double) ->
                if (double.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*double.asDoubleExpressionsArray()))
                }
            }
        }

        val anyOfIntegerProperties = rawQuery.anyOfIntegerProperties
        if (anyOfIntegerProperties?.isNotEmpty() == true) {
            anyOfIntegerProperties.forEach { (property, integer) ->
                if (integer.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*integer.asIntegerExpressionsArray()))
                }
            }
        }

        val anyOfLongProperties = rawQuery.anyOfLongProperties
        if (anyOfLongProperties?.isNotEmpty() == true) {
            anyOfLongProperties.forEach { (property, long) ->
                if (long.isNotEmpty()) {
                    expression =
                        expression.and(Expression.property(property).`in`(*long.asLongExpressionsArray()))
                }
            }
        }

        val noneOfStringProperties = rawQuery.noneOfStringProperties
        if (noneOfStringProperties?.isNotEmpty() == true) {
            noneOfStringProperties.forEach { (property, string) ->
                if (string.isNotEmpty()) {
                    // Negated IN excludes the listed values. An empty list is skipped here too, so
                    // it never excludes everything.
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*string.asStringExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfDoubleProperties = rawQuery.noneOfDoubleProperties
        if (noneOfDoubleProperties?.isNotEmpty() == true) {
            noneOfDoubleProperties.forEach { (property, double) ->
                if (double.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*double.asDoubleExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfIntegerProperties = rawQuery.noneOfIntegerProperties
        if (noneOfIntegerProperties?.isNotEmpty() == true) {
            noneOfIntegerProperties.forEach { (property, integer) ->
                if (integer.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*integer.asIntegerExpressionsArray())
                            )
                        )
                }
            }
        }

        val noneOfLongProperties = rawQuery.noneOfLongProperties
        if (noneOfLongProperties?.isNotEmpty() == true) {
            noneOfLongProperties.forEach { (property, long) ->
                if (long.isNotEmpty()) {
                    expression =
                        expression.and(
                            Expression.negated(
                                Expression.property(property).`in`(*long.asLongExpressionsArray())
                            )
                        )
                }
            }
        }

        // Relational operators

        val greaterThanDoubleProperties = rawQuery.greaterThanDoubleProperties
        // The relational operators are strict; a value equal to the bound does not match.
        if (greaterThanDoubleProperties?.isNotEmpty() == true) {
            greaterThanDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.doubleValue(double)))
            }
        }

        val greaterThanIntegerProperties = rawQuery.greaterThanIntegerProperties
        if (greaterThanIntegerProperties?.isNotEmpty() == true) {
            greaterThanIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.intValue(integer)))
            }
        }

        val greaterThanLongProperties = rawQuery.greaterThanLongProperties
        if (greaterThanLongProperties?.isNotEmpty() == true) {
            greaterThanLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).greaterThan(Expression.longValue(long)))
            }
        }

        val lessThanDoubleProperties = rawQuery.lessThanDoubleProperties
        if (lessThanDoubleProperties?.isNotEmpty() == true) {
            lessThanDoubleProperties.forEach { (property, double) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.doubleValue(double)))
            }
        }

        val lessThanIntegerProperties = rawQuery.lessThanIntegerProperties
        if (lessThanIntegerProperties?.isNotEmpty() == true) {
            lessThanIntegerProperties.forEach { (property, integer) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.intValue(integer)))
            }
        }

        val lessThanLongProperties = rawQuery.lessThanLongProperties
        if (lessThanLongProperties?.isNotEmpty() == true) {
            lessThanLongProperties.forEach { (property, long) ->
                expression = expression.and(Expression.property(property).lessThan(Expression.longValue(long)))
            }
        }

        // Contained in

        val containedInStringProperties = rawQuery.containedInStringProperties
        if (containedInStringProperties?.isNotEmpty() == true) {
            // Each listed value adds its own AND-ed condition, so the array must hold all of them.
            // Example: values ["a", "b"] match ["a", "b", "c"] but not ["a", "c"]. With a field
            // name in first, each value only needs some element whose field equals it, and
            // different elements may satisfy different values.
            containedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    string.second?.forEach { stringValue ->
                        expression = if (string.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${string.first}").equalTo(Expression.string(stringValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.string(stringValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInDoubleProperties = rawQuery.containedInDoubleProperties
        if (containedInDoubleProperties?.isNotEmpty() == true) {
            containedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    double.second?.forEach { doubleValue ->
                        expression = if (double.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${double.first}").equalTo(Expression.doubleValue(doubleValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.doubleValue(doubleValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInIntegerProperties = rawQuery.containedInIntegerProperties
        if (containedInIntegerProperties?.isNotEmpty() == true) {
            containedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    integer.second?.forEach { integerValue ->
                        expression = if (integer.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${integer.first}").equalTo(Expression.intValue(integerValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.intValue(integerValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        val containedInLongProperties = rawQuery.containedInLongProperties
        if (containedInLongProperties?.isNotEmpty() == true) {
            containedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    long.second?.forEach { longValue ->
                        expression = if (long.first != null) {
                            expression.and(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(ArrayExpression.variable("OBJECT.${long.first}").equalTo(Expression.longValue(longValue)))
                            )
                        } else {
                            expression.and(
                                ArrayFunction.contains(
                                    Expression.property(property),
                                    Expression.longValue(longValue)
                                )
                            )
                        }
                    }
                }
            }
        }

        // Not contained in

        val notContainedInStringProperties = rawQuery.notContainedInStringProperties
        // The list is tested in one negated condition: no element, or no element's field when
        // first is set, may equal any listed value. The double, integer and long variants below
        // add one negated condition per value instead. That gives the same result: the document
        // passes only when none of the values occur.
        if (notContainedInStringProperties?.isNotEmpty() == true) {
            notContainedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    expression = if (string.first != null) {
                        expression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT.${string.first}")
                                            .`in`(*string.second.asStringExpressionsArray())
                                    )
                            )
                        )
                    } else {
                        expression.and(
                            Expression.negated(
                                ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                    .`in`(Expression.property(property))
                                    .satisfies(
                                        ArrayExpression.variable("OBJECT")
                                            .`in`(*string.second.asStringExpressionsArray())
                                    )
                            )
                        )
                    }
                }
            }
        }

        // Each value adds its own negated contains, so the array must hold none of the listed
        // values.
        val notContainedInDoubleProperties = rawQuery.notContainedInDoubleProperties
        if (notContainedInDoubleProperties?.isNotEmpty() == true) {
            notContainedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    double.second?.forEach { doubleValue ->
                        expression = if (double.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${double.first}").equalTo(Expression.doubleValue(doubleValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.doubleValue(doubleValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        val notContainedInIntegerProperties = rawQuery.notContainedInIntegerProperties
        if (notContainedInIntegerProperties?.isNotEmpty() == true) {
            notContainedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    integer.second?.forEach { integerValue ->
                        expression = if (integer.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${integer.first}").equalTo(Expression.intValue(integerValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.intValue(integerValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        val notContainedInLongProperties = rawQuery.notContainedInLongProperties
        if (notContainedInLongProperties?.isNotEmpty() == true) {
            notContainedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    long.second?.forEach { longValue ->
                        expression = if (long.first != null) {
                            expression.and(
                                Expression.negated(
                                    ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                        .`in`(Expression.property(property))
                                        .satisfies(ArrayExpression.variable("OBJECT.${long.first}").equalTo(Expression.longValue(longValue)))
                                )
                            )
                        } else {
                            expression.and(
                                Expression.negated(
                                    ArrayFunction.contains(
                                        Expression.property(property),
                                        Expression.longValue(longValue)
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }

        // Any contained in

        val anyContainedInStringProperties = rawQuery.anyContainedInStringProperties
        // One condition covers the whole list, so a single matching element is enough. Example:
        // values ["y", "z"] match the array ["x", "y"]. With a field name in first, the element's
        // field is compared instead of the element itself.
        if (anyContainedInStringProperties?.isNotEmpty() == true) {
            anyContainedInStringProperties.forEach { (property, string) ->
                if (string.second?.isNotEmpty() == true) {
                    expression = if (string.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${string.first}")
                                        .`in`(*string.second.asStringExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*string.second.asStringExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInDoubleProperties = rawQuery.anyContainedInDoubleProperties
        if (anyContainedInDoubleProperties?.isNotEmpty() == true) {
            anyContainedInDoubleProperties.forEach { (property, double) ->
                if (double.second?.isNotEmpty() == true) {
                    expression = if (double.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${double.first}")
                                        .`in`(*double.second.asDoubleExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*double.second.asDoubleExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInIntegerProperties = rawQuery.anyContainedInIntegerProperties
        if (anyContainedInIntegerProperties?.isNotEmpty() == true) {
            anyContainedInIntegerProperties.forEach { (property, integer) ->
                if (integer.second?.isNotEmpty() == true) {
                    expression = if (integer.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${integer.first}")
                                        .`in`(*integer.second.asIntegerExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*integer.second.asIntegerExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        val anyContainedInLongProperties = rawQuery.anyContainedInLongProperties
        if (anyContainedInLongProperties?.isNotEmpty() == true) {
            anyContainedInLongProperties.forEach { (property, long) ->
                if (long.second?.isNotEmpty() == true) {
                    expression = if (long.first != null) {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT.${long.first}")
                                        .`in`(*long.second.asLongExpressionsArray())
                                )
                        )
                    } else {
                        expression.and(
                            ArrayExpression.any(ArrayExpression.variable("OBJECT"))
                                .`in`(Expression.property(property))
                                .satisfies(
                                    ArrayExpression.variable("OBJECT")
                                        .`in`(*long.second.asLongExpressionsArray())
                                )
                        )
                    }
                }
            }
        }

        // All groups above only narrow the base filter, so their order does not change the result.
        return expression
    }

}
