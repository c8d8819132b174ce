/*
 * Turns an ordered list of timed trace events into one text report and passes it to the tracer
 * under the first event's name. Each event after the first becomes a name and its delay since the
 * previous event, then a total span from first to last event follows, then each extra data group
 * with its renamed entries timed from the first event. No report is made when there are no events.
 */
package com.startapp.sdk.eventtracer

import com.startapp.sdk.internal.TraceSource

internal class StopTracingReport(
    private val tracer: EventTracerImpl,
    private val events: List<Pair<TraceSource, Long>>,
    private val data: Map<TraceSource, List<Pair<CharSequence, Long>>>
) {

    operator fun invoke() {
        if (events.isNotEmpty()) {
            val stringBuilder = StringBuilder()

            // The tracer's separators need at least four entries: index 0 joins a name to its
            // time, 1 ends a delay entry, 2 opens a group's entries, 3 ends a section.
            val mainSeparator = tracer.separators[0]
            val delaySeparator = tracer.separators[1]
            val dataIdSeparator = tracer.separators[2]
            val nestedSeparator = tracer.separators[3]

            // startTime always holds the previous event's time; events at 100, 130 and 180 give
            // delays 30 and 50 and a total of 80.
            var startTime = 0L
            var firstTime = 0L

            var firstId: String? = null

            // the first event only marks the start; the others are written with their delay
            events.forEach { (id, time) ->
                id.name.let { key ->
                    time.also { value ->
                        if (firstId == null) {
                            firstId = key
                            firstTime = value
                        } else
                            stringBuilder.append(key).append(mainSeparator).append(value - startTime)
                                .append(delaySeparator)
                        startTime = value
                    }
                }
            }

            firstId?.also {
                stringBuilder.append("total")
                    .append(mainSeparator)
                    .append(startTime - firstTime)
                    .append(nestedSeparator)

                // add additional trace
                data.forEach { (traceId, list) ->
                    stringBuilder.append(traceId.name)
                    var sep = dataIdSeparator
                    list.forEach { (id, time) ->
                        val newName = Regex(tracer.pattern).replace(id, tracer.replacement)
                        stringBuilder.append(sep).append(newName).append(mainSeparator)
                            .append(time - firstTime)
                        // Only the first entry of a group follows the group separator; later
                        // entries follow the delay separator.
                        sep = delaySeparator
                    }
                    stringBuilder.append(nestedSeparator)
                }

                tracer.onReport(it, stringBuilder.toString())
            }
        }
    }
}
