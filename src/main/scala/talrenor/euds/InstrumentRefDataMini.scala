/*
 * Reduces a security-master instrument record to its ids plus the credit quality and sector names
 * read from its bond's ticker.
 */
package talrenor.euds

import talrenor.secmaster.message.{CreditQuality, InstrumentRefData}

case class InstrumentRefDataMini(instrumentId: Int, instrumentVersionId: Int, creditQuality: CreditQuality, sectors: List[String])

object InstrumentRefDataMini {
  def apply(i: InstrumentRefData): InstrumentRefDataMini = {
    val ticker = i.getBondInfo.getTicker
    InstrumentRefDataMini(i.getInstrumentId, i.getInstrumentVersionId, ticker.getCreditQuality, ticker.sectors.map(sector => sector.getSectorName).toList)
  }
}
