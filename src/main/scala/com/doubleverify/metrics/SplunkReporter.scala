/*
 * Reports each metric of a Dropwizard registry to Splunk as one JSON event. The companion Builder
 * gathers units, a name prefix, index/source/sourcetype args and extra attributes, and build
 * connects a Splunk Service and hands both to the reporter. Units are fixed when the reporter is
 * constructed, but prefix, args and attributes are read from the builder on every report. Each
 * scheduled report merges the five metric maps, serializes each metric with Jackson, tags it and
 * logs it.
 */
package com.doubleverify.metrics

import java.util.SortedMap
import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._

import com.codahale.metrics._
import com.codahale.metrics.json.MetricsModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.splunk.{Args, Service, ServiceArgs}

/** Sends each metric of the registry to a Splunk index as one JSON event. */
class SplunkReporter(builder: SplunkReporter.Builder, service: Service) extends ScheduledReporter(
  builder.registry, "splunk-reporter", MetricFilter.ALL, builder.rateUnit, builder.durationUnit) {
  import builder._

  /**
   * Built once, so unit changes made on the builder after build never reach the JSON.
   */
  val mapper = new ObjectMapper().registerModule(new MetricsModule(rateUnit, durationUnit, false))

  override def report(gauges: SortedMap[String, Gauge[_]], counters: SortedMap[String, Counter],
      histograms: SortedMap[String, Histogram], meters: SortedMap[String, Meter], timers: SortedMap[String, Timer]) {
    (gauges.asScala ++ counters.asScala ++ histograms.asScala ++ meters.asScala ++ timers.asScala)
      .foreach { case (name, metric) =>
        val event = mapper.valueToTree[ObjectNode](metric)
        // With prefix "app" and name "jvm.heap" this gives "app.jvm.heap"; the default empty
        // prefix leaves the name unchanged.
        event.put("name", MetricRegistry.name(prefix, name))
        // Attributes go in after the metric fields, so a key such as "name" replaces the value set
        // above.
        attributes.foreach { case (key, value) => event.put(key, value) }
        // One receiver call per metric; args carries the builder's index, source and sourcetype.
        service.getReceiver.log(args, event.toString)
      }
  }
}

object SplunkReporter {
  def forRegistry(registry: MetricRegistry) = new Builder(registry)

  class Builder(val registry: MetricRegistry) {
    var durationUnit = TimeUnit.MILLISECONDS
    var rateUnit = TimeUnit.SECONDS
    var prefix = ""
    val args = new Args
    var attributes = Map[String, String]()

    def convertDurationsTo(unit: TimeUnit) = { durationUnit = unit; this }
    def convertRatesTo(unit: TimeUnit) = { rateUnit = unit; this }
    def prefixedWith(prefix: String) = { this.prefix = prefix; this }
    def withIndex(index: String) = { args.put("index", index); this }
    def withSource(source: String) = { args.put("source", source); this }
    def withSourcetype(sourcetype: String) = { args.put("sourcetype", sourcetype); this }
    def addAttribute(key: String, value: String) = { attributes += key -> value; this }
    def build(loginArgs: ServiceArgs) = new SplunkReporter(this, Service.connect(loginArgs))
  }
}
