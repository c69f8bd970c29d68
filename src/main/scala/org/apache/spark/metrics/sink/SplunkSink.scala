/*
 * Reads Splunk connection and reporting settings from the sink's Properties, checks them during
 * construction, and builds a Splunk reporter over the shared metric registry. Construction fails
 * at once when a required key is missing, a number does not parse, or the polling period is below
 * the metrics system minimum. start, stop and report only delegate to the reporter, which polls on
 * the configured period and unit.
 */
package org.apache.spark.metrics.sink

import java.net.{InetAddress, UnknownHostException}
import java.util.Properties
import java.util.concurrent.TimeUnit

import com.codahale.metrics.MetricRegistry
import com.splunk.{HttpService, ServiceArgs, SSLSecurityProtocol}
import com.doubleverify.metrics.SplunkReporter
import org.apache.spark.SecurityManager
import org.apache.spark.metrics.MetricsSystem

private[spark] class SplunkSink(val property: Properties, val registry: MetricRegistry,
                                securityMgr: SecurityManager) extends Sink {

  val SPLUNK_DEFAULT_PERIOD = 10
  val SPLUNK_DEFAULT_UNIT = "SECONDS"
  val SPLUNK_DEFAULT_PREFIX = ""

  val SPLUNK_KEY_HOST = "host"
  val SPLUNK_KEY_PORT = "port"
  val SPLUNK_KEY_PERIOD = "period"
  val SPLUNK_KEY_UNIT = "unit"
  val SPLUNK_KEY_PREFIX = "prefix"
  val SPLUNK_KEY_USER = "user"
  val SPLUNK_KEY_PASSWORD = "password"
  val SPLUNK_KEY_SOURCE = "source"
  val SPLUNK_KEY_SOURCETYPE = "sourcetype"
  val SPLUNK_KEY_INDEX = "index"

  /**
   * getProperty returns null for an absent key, which Option turns into None.
   */
  def propertyToOption(prop: String) = Option(property.getProperty(prop))

  if (propertyToOption(SPLUNK_KEY_HOST).isEmpty) {
    throw new Exception("Splunk sink requires 'host' property.")
  }

  if (propertyToOption(SPLUNK_KEY_PORT).isEmpty) {
    throw new Exception("Splunk sink requires 'port' property.")
  }

  /**
   * Local host name, or "UnknownHost" if it cannot be resolved; it is used both as the event
   * source and as the hostname attribute.
   */
  var hostname: String = ""
  try {
    hostname = InetAddress.getLocalHost.getHostName
  } catch {
    case e: UnknownHostException => hostname = "UnknownHost"
  }

  val source = hostname
  val host = propertyToOption(SPLUNK_KEY_HOST).get
  val port = propertyToOption(SPLUNK_KEY_PORT).get.toInt
  /**
   * These four keys are not checked explicitly, so a missing one makes .get throw
   * NoSuchElementException during construction.
   */
  val user = propertyToOption(SPLUNK_KEY_USER).get
  val password = propertyToOption(SPLUNK_KEY_PASSWORD).get
  val index = propertyToOption(SPLUNK_KEY_INDEX).get
  val sourceType = propertyToOption(SPLUNK_KEY_SOURCETYPE).get

  val pollPeriod = propertyToOption(SPLUNK_KEY_PERIOD).map(_.toInt)
    .getOrElse(SPLUNK_DEFAULT_PERIOD)
  /**
   * The unit is upper-cased, so "seconds" becomes SECONDS; an unknown name makes valueOf throw.
   * With no settings the sink polls every 10 SECONDS.
   */
  val pollUnit = TimeUnit.valueOf(propertyToOption(SPLUNK_KEY_UNIT)
    .map(_.toUpperCase()).getOrElse(SPLUNK_DEFAULT_UNIT))
  val prefix = propertyToOption(SPLUNK_KEY_PREFIX).getOrElse(SPLUNK_DEFAULT_PREFIX)

  MetricsSystem.checkMinimalPollingPeriod(pollUnit, pollPeriod)

  // A static HttpService setting, applied before the reporter opens its connection from loginArgs.
  HttpService.setSslSecurityProtocol(SSLSecurityProtocol.TLSv1_2)
  val loginArgs = new ServiceArgs()
  loginArgs.setUsername(user)
  loginArgs.setPassword(password)
  loginArgs.setHost(host)
  loginArgs.setPort(port)

  /**
   * Durations are reported in milliseconds and rates per second.
   */
  val reporter: SplunkReporter = SplunkReporter.forRegistry(registry)
    .convertDurationsTo(TimeUnit.MILLISECONDS)
    .convertRatesTo(TimeUnit.SECONDS)
    .prefixedWith(prefix)
    .withIndex(index)
    .withSource(source)
    .withSourcetype(sourceType)
    .addAttribute("hostname", hostname)
    .build(loginArgs)

  override def start() {
    reporter.start(pollPeriod, pollUnit)
  }

  override def stop() {
    reporter.stop()
  }

  override def report() {
    reporter.report()
  }
}
