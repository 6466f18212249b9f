-- Schema of the euds database: tables, keys and the stored functions the DAOs call; gum holds the
-- reference data the queries join (names and e-mails of users and trading accounts are base64 text).
CREATE SCHEMA gum;
CREATE SCHEMA euds;

CREATE TABLE gum.users (actor_id int UNIQUE, email text, first_name text, last_name text, team_id int);
CREATE TABLE gum.actors (actor_id int UNIQUE, entity_id int);
CREATE TABLE gum.trading_accounts (entity_id int UNIQUE, name text, mnemonic text);
CREATE TABLE gum.desks (id int UNIQUE, name text);
CREATE TABLE gum.teams (id int UNIQUE, name text);

-- ---------------------------------------------------------------- helpers
CREATE FUNCTION euds.b64(text) RETURNS text LANGUAGE sql IMMUTABLE AS
$$ SELECT encode(decode($1, 'base64'), 'escape') $$;
-- "last,first" of a gum user
CREATE FUNCTION euds.user_name(bigint) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT euds.b64(last_name) || ',' || euds.b64(first_name) FROM gum.users WHERE actor_id = $1 $$;
CREATE FUNCTION euds.user_email(bigint) RETURNS text LANGUAGE sql STABLE AS
$$ SELECT euds.b64(email) FROM gum.users WHERE actor_id = $1 $$;
-- true when the array filter is absent (NULL or empty) or the value is in it
CREATE FUNCTION euds.in_filter(text, text[]) RETURNS boolean LANGUAGE sql IMMUTABLE AS
$$ SELECT coalesce(cardinality($2), 0) = 0 OR $1 = ANY ($2) $$;
-- rows a user may see: p_userType/p_restrictingValue as ContextHelper.createContextTuple gives them
CREATE FUNCTION euds.visible(p_usertype text, p_value bigint, p_cpty bigint, p_firm bigint, p_account bigint)
RETURNS boolean LANGUAGE sql IMMUTABLE AS
$$ SELECT CASE p_usertype WHEN 'COUNTERPARTY' THEN p_cpty = p_value WHEN 'FIRM' THEN p_firm = p_value
     WHEN 'ACCOUNT' THEN p_account = p_value WHEN 'TRADER' THEN p_account = p_value WHEN 'TRUMID' THEN true
     ELSE p_usertype IS NULL END $$;

-- ---------------------------------------------------------------- orders
CREATE TABLE euds.orders (
  order_id text NOT NULL, order_version int NOT NULL, source_order_id text, swarm_id text, account_id int,
  trader_id int, team_id int, order_product_type text, order_status_type text, reject_message text,
  created_by_id int, modified_by int, order_date date, created_on timestamp, modified_on timestamp,
  counterparty_id int, firm_id int, swarm_phase text, trace_id text, event_id text, current_notification_id text,
  order_path_source text, ats_id int, oms_order_id text, facilitator_id int, is_facilitation_eligible boolean,
  previous_order_id text, ui_auto_generated text, is_archived boolean, filled_quantity bigint,
  is_auto_placement boolean, compound_order_id text, accept_tails boolean, dv01 bigint, benchmark_yield numeric,
  is_grey_market boolean, is_for_test boolean, is_incognito boolean, is_all_or_nothing boolean, net_name text,
  net_id text,
  UNIQUE (order_id, order_version));

CREATE TABLE euds.orders_legs (
  order_id text NOT NULL, instrument_id int, instrument_version int, instrument_description text, ticker text,
  coupon text, issuer text, order_leg_type text, gte_expiry_timestamp timestamp, gte_good_for_seconds int,
  direction text, price_convention text, price numeric, hedge_or_spot text, initial_quantity bigint,
  outstanding_quantity bigint, accepted_dark_price numeric, invited_dark_price numeric, reference_ust text,
  cusip text, isin text, spread numeric, order_version int NOT NULL, prior_quantity bigint, tags text[],
  bbg_id text, credit_quality text, sector text, original_uncommitted_quantity bigint,
  current_uncommitted_quantity bigint, is_quantity_committed boolean, settlement_cycle text, frp numeric,
  UNIQUE (order_id, order_version));

CREATE TABLE euds.archived_iois (order_id text, archived_by int, UNIQUE (order_id, archived_by));

CREATE FUNCTION euds.insert_order(text, bigint, text, text, bigint, bigint, bigint, text, text, text, bigint,
  bigint, date, timestamp, timestamp, bigint, bigint, text, text, text, text, text, bigint, text, bigint, boolean,
  text, text, boolean, bigint, boolean, text, boolean, bigint, numeric, boolean, boolean, boolean, boolean, text,
  text)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.orders VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$13,$14,$15,$16,$17,$18,$19,$20,$21,$22,
    $23,$24,$25,$26,$27,$28,$29,$30,$31,$32,$33,$34,$35,$36,$37,$38,$39,$40,$41)
  ON CONFLICT (order_id, order_version) DO NOTHING;
  SELECT 1;
$$;

CREATE FUNCTION euds.query_orders(
  p_orderIds text[] DEFAULT NULL, p_orderVersions int[] DEFAULT NULL, p_userType text DEFAULT NULL,
  p_restrictingValue bigint DEFAULT NULL, p_tradeDateFrom timestamp DEFAULT NULL,
  p_tradeDateTo timestamp DEFAULT NULL, p_swarmIds text[] DEFAULT NULL, p_accountId bigint DEFAULT NULL,
  p_instrumentDescriptions text[] DEFAULT NULL, p_orderProductTypes text[] DEFAULT NULL,
  p_orderLegTypes text[] DEFAULT NULL, p_bondIds text[] DEFAULT NULL, p_tags text[] DEFAULT NULL,
  p_rowLimit bigint DEFAULT NULL, p_traderId bigint DEFAULT NULL, p_sector text DEFAULT NULL,
  p_isGreyMarket boolean DEFAULT NULL, p_direction text DEFAULT NULL)
RETURNS TABLE (order_id text, order_version int, order_date date, order_timestamp timestamp,
  modified_on timestamp, status text, account_name text, trader text, username text, order_product_type text,
  order_leg_type text, instrument_description text, bond_id text, direction text, quantity bigint,
  convention text, price numeric, expiry_timestamp timestamp, swarm_id text, dark_price numeric, cpty_id int,
  firm_id int, reference_ust text, modified_by text, swarm_name text, swarm_phase text, spread numeric,
  account_id int, hedge_or_spot text, outstanding_quantity bigint, prior_quantity bigint,
  current_notification_id text, order_path_source text, trace_id text, tags text[], account_mnemonic text,
  credit_quality text, sector text, team_name text, team_id int, ats_id int, ats_name text, instrument_id int,
  facilitator_id int, facilitator_name text, facilitator_email text, is_facilitation_eligible boolean,
  previous_order_id text, ui_auto_generated text, filled_quantity bigint, original_uncommitted_quantity bigint,
  current_uncommitted_quantity bigint, is_quantity_committed boolean, compound_order_id text,
  accept_tails boolean, dv01 bigint, benchmark_yield numeric, is_grey_market boolean, is_for_test boolean,
  settlement_cycle text, trader_id int, oms_order_id text, desk_id int, desk_name text, frp numeric,
  is_incognito boolean, is_all_or_nothing boolean, net_name text)
LANGUAGE sql STABLE AS $$
  SELECT o.order_id, o.order_version, o.order_date, o.created_on, o.modified_on, o.order_status_type,
    euds.b64(ta.name), euds.user_name(o.trader_id), euds.user_email(o.trader_id), o.order_product_type,
    ol.order_leg_type, ol.instrument_description, coalesce(ol.cusip, ol.isin, ol.bbg_id), ol.direction,
    ol.initial_quantity, ol.price_convention, ol.price, ol.gte_expiry_timestamp, o.swarm_id,
    coalesce(ol.accepted_dark_price, ol.invited_dark_price), o.counterparty_id, o.firm_id, ol.reference_ust,
    euds.user_name(o.modified_by), NULL::text, o.swarm_phase, ol.spread, o.account_id, ol.hedge_or_spot,
    ol.outstanding_quantity, ol.prior_quantity, o.current_notification_id, o.order_path_source, o.trace_id,
    ol.tags, euds.b64(ta.mnemonic), ol.credit_quality, ol.sector, tm.name, o.team_id, o.ats_id, NULL::text,
    ol.instrument_id, o.facilitator_id, euds.user_name(o.facilitator_id), euds.user_email(o.facilitator_id),
    o.is_facilitation_eligible, o.previous_order_id, o.ui_auto_generated, o.filled_quantity,
    ol.original_uncommitted_quantity, ol.current_uncommitted_quantity, ol.is_quantity_committed,
    o.compound_order_id, o.accept_tails, o.dv01, o.benchmark_yield, o.is_grey_market,
    coalesce(o.is_for_test, false), ol.settlement_cycle, o.trader_id, o.oms_order_id, NULL::int, NULL::text,
    ol.frp, o.is_incognito, o.is_all_or_nothing, o.net_name
  FROM euds.orders o
    LEFT JOIN euds.orders_legs ol ON ol.order_id = o.order_id AND ol.order_version = o.order_version
    LEFT JOIN gum.trading_accounts ta ON ta.entity_id = o.account_id
    LEFT JOIN gum.teams tm ON tm.id = o.team_id
  WHERE euds.in_filter(o.order_id, p_orderIds)
    AND (coalesce(cardinality(p_orderVersions), 0) = 0 OR o.order_version = ANY (p_orderVersions))
    AND euds.visible(p_userType, p_restrictingValue, o.counterparty_id, o.firm_id, o.account_id)
    AND (p_tradeDateFrom IS NULL OR o.modified_on >= p_tradeDateFrom)
    AND (p_tradeDateTo IS NULL OR o.modified_on <= p_tradeDateTo)
    AND euds.in_filter(o.swarm_id, p_swarmIds)
    AND (p_accountId IS NULL OR o.account_id = p_accountId)
    AND (coalesce(cardinality(p_instrumentDescriptions), 0) = 0
         OR ol.instrument_description ~* array_to_string(p_instrumentDescriptions, '|'))
    AND ((coalesce(cardinality(p_orderProductTypes), 0) = 0 AND coalesce(cardinality(p_orderLegTypes), 0) = 0)
         OR o.order_product_type = ANY (p_orderProductTypes) OR ol.order_leg_type = ANY (p_orderLegTypes))
    AND (coalesce(cardinality(p_bondIds), 0) = 0
         OR ol.cusip = ANY (p_bondIds) OR ol.isin = ANY (p_bondIds) OR ol.bbg_id = ANY (p_bondIds))
    AND (coalesce(cardinality(p_tags), 0) = 0 OR ol.tags && p_tags)
    AND (p_traderId IS NULL OR o.trader_id = p_traderId)
    AND (p_sector IS NULL OR ol.sector = p_sector)
    AND (p_isGreyMarket IS NULL OR coalesce(o.is_grey_market, false) = p_isGreyMarket)
    AND (p_direction IS NULL OR ol.direction = p_direction)
  ORDER BY o.modified_on DESC, o.order_id, o.order_version DESC
  LIMIT p_rowLimit
$$;

-- ---------------------------------------------------------------- staged IOIs
CREATE TABLE euds.staged_iois (
  order_id text NOT NULL, order_version int NOT NULL, source_order_id text, swarm_id text, account_id int,
  trader_id int, team_id int, order_product_type text, status text, reject_reason text, created_by_id int,
  modified_by int, order_date date, created_on timestamp, modified_on timestamp, counterparty_id int, firm_id int,
  swarm_phase text, trace_id text, event_id text, current_notification_id text, order_path_source text,
  valid_through_date date, ats_id int, oms_order_id text, is_for_test boolean,
  UNIQUE (order_id, order_version));

CREATE TABLE euds.staged_ioi_legs (
  leg_number serial PRIMARY KEY, order_id text NOT NULL, instrument_id int, instrument_version int,
  instrument_description text, ticker text, coupon numeric, issuer text, order_leg_type text,
  gte_expiry_timestamp timestamp, gte_good_for_seconds int, direction text, price_convention text, price numeric,
  hedge_or_spot text, initial_quantity bigint, outstanding_quantity bigint, accepted_dark_price numeric,
  invited_dark_price numeric, reference_ust text, cusip text, isin text, spread numeric, order_version int NOT NULL,
  prior_quantity bigint, tags text[], bbg_id text, inserted_at timestamp DEFAULT now(), credit_quality text,
  sector text,
  UNIQUE (order_id, order_version));

CREATE FUNCTION euds.insert_staged_ioi(text, bigint, text, text, bigint, bigint, bigint, text, text, text, bigint,
  bigint, date, timestamp, timestamp, bigint, bigint, text, text, text, text, text, date, bigint, text, boolean)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.staged_iois VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$13,$14,$15,$16,$17,$18,$19,$20,
    $21,$22,$23,$24,$25,$26)
  ON CONFLICT (order_id, order_version) DO NOTHING;
  SELECT 1;
$$;

CREATE FUNCTION euds.query_staged_iois(
  p_orderIds text[] DEFAULT NULL, p_orderVersions int[] DEFAULT NULL, p_userType text DEFAULT NULL,
  p_restrictingValue bigint DEFAULT NULL, p_tradeDateFrom date DEFAULT NULL, p_tradeDateTo date DEFAULT NULL,
  p_traderEmails text[] DEFAULT NULL, p_accountNames text[] DEFAULT NULL, p_accountMnemonics text[] DEFAULT NULL,
  p_instrumentDescriptions text[] DEFAULT NULL, p_bondIds text[] DEFAULT NULL, p_tags text[] DEFAULT NULL,
  p_rowLimit bigint DEFAULT NULL)
RETURNS TABLE (order_id text, order_version int, order_date date, order_timestamp timestamp,
  modified_on timestamp, status text, account_name text, trader text, username text, order_product_type text,
  order_leg_type text, instrument_description text, bond_id text, direction text, quantity bigint,
  convention text, price numeric, expiry_timestamp timestamp, swarm_id text, dark_price numeric, cpty_id int,
  firm_id int, reference_ust text, modified_by text, swarm_name text, swarm_phase text, spread numeric,
  account_id int, hedge_or_spot text, outstanding_quantity bigint, prior_quantity bigint,
  current_notification_id text, order_path_source text, trace_id text, tags text[], account_mnemonic text,
  valid_through_date date, reject_reason text, credit_quality text, sector text, team_name text, team_id int,
  ats_id int, ats_name text, is_for_test boolean, trader_id int)
LANGUAGE sql STABLE AS $$
  SELECT h.order_id, h.order_version, h.order_date, h.created_on, h.modified_on, h.status, euds.b64(ta.name),
    euds.user_name(h.trader_id), euds.user_email(h.trader_id), h.order_product_type, l.order_leg_type,
    l.instrument_description, coalesce(l.cusip, l.isin, l.bbg_id), l.direction, l.initial_quantity,
    l.price_convention, l.price, l.gte_expiry_timestamp, h.swarm_id,
    coalesce(l.accepted_dark_price, l.invited_dark_price), h.counterparty_id, h.firm_id, l.reference_ust,
    euds.user_name(h.modified_by), NULL::text, h.swarm_phase, l.spread, h.account_id, l.hedge_or_spot,
    l.outstanding_quantity, l.prior_quantity, h.current_notification_id, h.order_path_source, h.trace_id, l.tags,
    euds.b64(ta.mnemonic), h.valid_through_date, h.reject_reason, l.credit_quality, l.sector, tm.name, h.team_id,
    h.ats_id, NULL::text, coalesce(h.is_for_test, false), h.trader_id
  FROM euds.staged_iois h
    LEFT JOIN euds.staged_ioi_legs l ON l.order_id = h.order_id AND l.order_version = h.order_version
    LEFT JOIN gum.trading_accounts ta ON ta.entity_id = h.account_id
    LEFT JOIN gum.teams tm ON tm.id = h.team_id
  WHERE euds.in_filter(h.order_id, p_orderIds)
    AND (coalesce(cardinality(p_orderVersions), 0) = 0 OR h.order_version = ANY (p_orderVersions))
    AND euds.visible(p_userType, p_restrictingValue, h.counterparty_id, h.firm_id, h.account_id)
    AND (p_tradeDateFrom IS NULL OR h.modified_on::date >= p_tradeDateFrom)
    AND (p_tradeDateTo IS NULL OR h.modified_on::date <= p_tradeDateTo)
    AND euds.in_filter(euds.user_email(h.trader_id), p_traderEmails)
    AND euds.in_filter(euds.b64(ta.name), p_accountNames)
    AND euds.in_filter(euds.b64(ta.mnemonic), p_accountMnemonics)
    AND (coalesce(cardinality(p_instrumentDescriptions), 0) = 0
         OR l.instrument_description ~* array_to_string(p_instrumentDescriptions, '|'))
    AND (coalesce(cardinality(p_bondIds), 0) = 0
         OR l.cusip = ANY (p_bondIds) OR l.isin = ANY (p_bondIds) OR l.bbg_id = ANY (p_bondIds))
    AND (coalesce(cardinality(p_tags), 0) = 0 OR l.tags && p_tags)
  ORDER BY h.modified_on DESC, h.order_id, h.order_version DESC
  LIMIT p_rowLimit
$$;

-- ---------------------------------------------------------------- order book, swarm orders, swarm sessions
CREATE TABLE euds.order_book (
  id serial PRIMARY KEY, instrument_id int, instrument_version_id int, cusip text, isin text, bbg_id text,
  swarm_phase text, swarm_phase_id text, lit_invited_account_ids int[], lit_invited_trader_ids int[],
  traded_today boolean, downgraded_order_ids text[], swarm_trigger numeric, price_type text,
  tm_large_improvement_multiplier numeric, completed_phase_ids text[], tm_min_order_size numeric,
  inserted_at timestamp DEFAULT now(), lit_invited_team_ids int[]);

CREATE FUNCTION euds.insert_orderbook(bigint, bigint, text, text, text, text, text, boolean, text, numeric,
  text, numeric, text, numeric)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.order_book (instrument_id, instrument_version_id, swarm_phase, swarm_phase_id,
    lit_invited_account_ids, lit_invited_trader_ids, lit_invited_team_ids, traded_today, downgraded_order_ids,
    swarm_trigger, price_type, tm_large_improvement_multiplier, completed_phase_ids, tm_min_order_size)
  VALUES ($1, $2, $3, $4, string_to_array($5, ',')::int[], string_to_array($6, ',')::int[],
    string_to_array($7, ',')::int[], $8, string_to_array($9, ','), $10, $11, $12, string_to_array($13, ','),
    $14);
  SELECT 1;
$$;

CREATE TABLE euds.swarm_orders (
  order_id text, direction text, swarm_id text, source_order_id text, trader_id int, team_id int, version int,
  order_product_type text, account_id int, firm_id int, counterparty_id int, accept_tails boolean,
  swarm_phase text, is_downgraded boolean, downgraded_phase_id text, created_by int, modified_by int,
  created_on timestamp, modified_on timestamp, inserted_at timestamp DEFAULT now());

CREATE FUNCTION euds.insert_swarm_order(text, text, text, text, bigint, bigint, bigint, text, bigint, bigint,
  bigint, boolean, text, text, boolean, text, bigint, bigint, timestamp, timestamp)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.swarm_orders VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$14,$15,$16,$17,$18,$19,$20);
  SELECT 1;
$$;

CREATE TABLE euds.swarm_order_legs (
  order_id text, instrument_id int, instrument_version int, instrument_description text, ticker text,
  coupon text, issuer text, order_leg_type text, gte_expiry_timestamp timestamp, gte_good_for_seconds int,
  direction text, price_convention text, price numeric, hedge_or_spot text, initial_quantity bigint,
  outstanding_quantity bigint, accepted_dark_price numeric, invited_dark_price numeric, reference_ust text,
  cusip text, isin text, spread numeric, order_version int, prior_quantity bigint, bbg_id text);

CREATE TABLE euds.swarm_session (
  swarm_number serial PRIMARY KEY, swarm_id text, swarm_type text, swarm_phase text, swarm_phase_id text,
  instrument_id int, instrument_version_id int, cusip text, isin text, bbg_id text, invitedtraderids int[],
  price_type text, mid_phase_price numeric, num_mid_buy_orders int, num_mid_sell_orders int,
  mid_buy_volume numeric, mid_sell_volume numeric, mid_user_last_trade boolean, markup numeric,
  swarm_start_timestamp timestamp, phase_end_timestamp timestamp, initiating_actor_id int,
  mid_phase_extension_timestamp timestamp, mid_phase_extension_seconds int, net_name text, is_net_swarm boolean,
  net_id text, cancel_reason text);

-- ---------------------------------------------------------------- fills
CREATE TABLE euds.fills (
  fill_id text PRIMARY KEY, instrument_id int, instrument_version_id int, price numeric, pricing_convention text,
  quantity bigint, swarm_id text, phase text, fill_timestamp timestamp, trade_category text, trace_id text,
  adjustment_code text, markup_type text, markup_rate numeric, version int, is_canceled boolean,
  trading_protocol text, bond_credit_quality text, is_for_test boolean, swap_type text, treasury_mid_price text,
  order_product_type text, bond_billing_type text, list_id text, inquiry_type int, is_grey_market boolean,
  is_frp boolean, reference_treasury_tenor text, settlement_cycle text, list_quote_convention text,
  fwd_offset_convention text, fwd_level_side text, fwd_strike_time_label text, fwd_pricing_source text,
  fwd_stage text, instrument_description text, coupon numeric, cusip text, isin text, bbg_id text,
  maturity_date date, ticker text, issuer text, sector text, ust_coupon numeric, ust_maturity_date text,
  tags text[], net_name text, trading_session_id text, net_id text, post_trade_group_id text, swarm_type int);

-- a fill is replaced by a later (or equal) version of itself; an older version is ignored
CREATE FUNCTION euds.insert_fill_with_ref_data(text, bigint, bigint, numeric, text, bigint, text, text, timestamp,
  text, text, text, text, numeric, bigint, boolean, text, text, boolean, text, text, text, text, text, bigint,
  boolean, boolean, text, text, text, text, text, text, text, text, text, numeric, text, text, text, date, text,
  text, text, numeric, text, text[], text, text, text, text, bigint)
RETURNS integer LANGUAGE sql AS $$
  DELETE FROM euds.fills WHERE fill_id = $1 AND version <= $15;
  INSERT INTO euds.fills VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$13,$14,$15,$16,$17,$18,$19,$20,$21,
    $22,$23,$24,$25,$26,$27,$28,$29,$30,$31,$32,$33,$34,$35,$36,$37,$38,$39,$40,$41,$42,$43,$44,$45,$46,$47,$48,
    $49,$50,$51,$52)
  ON CONFLICT (fill_id) DO NOTHING;
  SELECT 1;
$$;

CREATE TABLE euds.fill_sides (
  fill_id text NOT NULL, direction text, order_id text, order_version int, trader_id int, team_id int,
  hedge_or_spot text, net_price numeric, account_id int, firm_id int, counterparty_id int,
  fill_side_id text PRIMARY KEY, adjustment_code text, fill_version int, markup_rate numeric, ats_id int,
  oms_order_id text, facilitator_id int, is_facilitation_eligible boolean, fvmp numeric, fvmp_spread numeric,
  fvmp_timestamp timestamp, placement_order_id text, compound_order_id text, dv01 bigint, benchmark_yield numeric,
  contra_trader_name text, contra_pty_acct_name text, dealer_acct_id_for_client bigint,
  client_acct_id_for_dealer bigint, sales_people_names text, at_facilitator_id bigint, at_facilitator_name text,
  session_credit_quality text, book_id int, dealer_cast_id text, dealer_desk_id bigint, dealer_sales_code text,
  contra_pty_id bigint, sales_coverage jsonb, list_name text, sales_credit_code text, pod_id int,
  is_won_tied boolean, is_initiator boolean, rfq_trading_session_id text, dealer_quoted_price numeric,
  cover_price numeric, execution_markup_rate numeric, execution_discount_markup_rate numeric,
  execution_invoice_markup_rate numeric, execution_standard_markup_rate numeric,
  contraparty_execution_invoice_markup_rate numeric, intermediation_markup_rate numeric,
  intermediation_discount_markup_rate numeric, intermediation_invoice_markup_rate numeric,
  intermediation_standard_markup_rate numeric, transaction_markup_rate numeric,
  transaction_discount_markup_rate numeric, transaction_invoice_markup_rate numeric,
  transaction_standard_markup_rate numeric, execution_incentive_markup_rate numeric,
  intermediation_incentive_markup_rate numeric, rebated_markup_rate numeric, forward_strike_offset numeric,
  user_list_id text, user_placement_list_leg_id text, ust_book_id int, list_item_id text,
  auto_ex_status text, auto_ex_rule_id int, auto_ex_reason text, auto_ex_rule_name text);
CREATE INDEX ON euds.fill_sides (fill_id);

CREATE FUNCTION euds.insert_fill_side(text, text, text, bigint, bigint, bigint, text, numeric, bigint, bigint,
  bigint, text, text, bigint, numeric, bigint, text, bigint, boolean, numeric, numeric, timestamp, text, text,
  bigint, numeric, text, text, bigint, bigint, text, bigint, text, text, bigint, text, bigint, text, bigint, jsonb,
  text, text, bigint, boolean, boolean, text, numeric, numeric, numeric, numeric, numeric, numeric, numeric,
  numeric, numeric, numeric, numeric, numeric, numeric, numeric, numeric, numeric, numeric, numeric, numeric,
  text, text, bigint, text, text, bigint, text, text)
RETURNS integer LANGUAGE sql AS $$
  DELETE FROM euds.fill_sides WHERE fill_side_id = $12 AND fill_version <= $14;
  INSERT INTO euds.fill_sides VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12,$13,$14,$15,$16,$17,$18,$19,$20,$21,
    $22,$23,$24,$25,$26,$27,$28,$29,$30,$31,$32,$33,$34,$35,$36,$37,$38,$39,$40,$41,$42,$43,$44,$45,$46,$47,$48,
    $49,$50,$51,$52,$53,$54,$55,$56,$57,$58,$59,$60,$61,$62,$63,$64,$65,$66,$67,$68,$69,$70,$71,$72,$73)
  ON CONFLICT (fill_side_id) DO NOTHING;
  SELECT 1;
$$;

-- ---------------------------------------------------------------- fat finger, notifications
CREATE TABLE euds.fat_finger (
  trace_id text, event_id text, order_id text, fat_finger_type text, user_display_message text,
  source_order_id text, oms_order_id text, inserted_at timestamp DEFAULT now());

CREATE FUNCTION euds.insert_fat_finger(text, text, text, text, text, text, text)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.fat_finger VALUES ($1, $2, $3, $4, $5, $6, $7);
  SELECT 1;
$$;

CREATE TABLE euds.notification (
  trace_id text, event_id text, notification_id text, user_id int, user_name text, level text,
  expiration_ts timestamp, payload_type text, status text, source text, created_timestamp timestamp,
  trade_date date, ttl bigint, email text, team_id int, dismissed_by bigint);
CREATE INDEX ON euds.notification (notification_id);
CREATE INDEX ON euds.notification (trade_date);

-- trade_date is the (JVM-local) date of the notification's timestamp
CREATE FUNCTION euds.insert_notification(text, text, text, bigint, text, timestamp, text, text, text, timestamp,
  bigint, text, bigint, bigint)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.notification VALUES ($1, $2, $3, $4, euds.user_name($4), $5, $6, $7, $8, $9, $10, $10::date,
    $11, $12, $13, $14);
  SELECT 1;
$$;

CREATE TABLE euds.broadcast_details (
  notification_id text, instrument_id int NOT NULL, cusip text, isin text, bbg_id text,
  instrument_description text, header text, body text, callback text);
CREATE INDEX ON euds.broadcast_details (notification_id);

CREATE FUNCTION euds.insert_broadcast_details(text, bigint, text, text, text)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.broadcast_details (notification_id, instrument_id, header, body, callback)
  VALUES ($1, $2, $3, $4, $5);
  SELECT 1;
$$;

-- ---------------------------------------------------------------- limits (positional inserts)
CREATE TABLE euds.firm_limit (
  id serial PRIMARY KEY, trace_id text, event_id text, firm_id int, daily_notional_limit numeric,
  max_order_size numeric, source_id int, modified_by int, modified_on timestamp, is_archived boolean,
  firm_name text, inserted_at timestamp DEFAULT now(), source_name text, dv01_limit numeric, trading_protocol int);
CREATE TABLE euds.account_limit (
  id serial PRIMARY KEY, trace_id text, event_id text, account_id int, daily_notional_limit numeric,
  max_order_size numeric, source_id int, modified_by int, modified_on timestamp, is_archived boolean,
  account_name text, counterparty_account_number text, source_name text, inserted_at timestamp DEFAULT now(),
  dv01_limit numeric, trading_protocol int, notional_buy_limit numeric, notional_buy_release numeric,
  dv01_buy_limit numeric, dv01_buy_release numeric, notional_sell_limit numeric, notional_sell_release numeric,
  dv01_sell_limit numeric, dv01_sell_release numeric);
CREATE TABLE euds.user_limit (
  id serial PRIMARY KEY, trace_id text, event_id text, user_id int, daily_notional_limit numeric,
  max_order_size numeric, source_id int, modified_by int, modified_on timestamp, is_archived boolean,
  user_first_name text, user_last_name text, user_email text, user_account_name text, source_name text,
  inserted_at timestamp DEFAULT now(), dv01_limit numeric, trading_protocol int, notional_buy_limit numeric,
  notional_buy_release numeric, dv01_buy_limit numeric, dv01_buy_release numeric, notional_sell_limit numeric,
  notional_sell_release numeric, dv01_sell_limit numeric, dv01_sell_release numeric);
CREATE TABLE euds.relationship_limit (
  id serial PRIMARY KEY, trace_id text, event_id text, assignor_account_id int, assignee_account_id int,
  daily_notional_limit numeric, dv01_limit numeric, is_archived boolean, modified_by int, modified_on timestamp,
  inserted_at timestamp DEFAULT now());
CREATE TABLE euds.firm_limit_usage (
  id serial PRIMARY KEY, trace_id text, event_id text, firm_id int, usage numeric, peak_usage numeric,
  inserted_at timestamp DEFAULT now(), dv01_usage numeric, dv01_peak_usage numeric, trading_protocol int);
CREATE TABLE euds.account_limit_usage (
  id serial PRIMARY KEY, trace_id text, event_id text, account_id int, usage numeric, peak_usage numeric,
  inserted_at timestamp DEFAULT now(), dv01_usage numeric, dv01_peak_usage numeric, trading_protocol int,
  session_id text, net_notional_usage numeric, net_dv01_usage numeric, buy_notional_available numeric,
  buy_dv01_available numeric, sell_notional_available numeric, sell_dv01_available numeric);
CREATE TABLE euds.user_limit_usage (
  id serial PRIMARY KEY, trace_id text, event_id text, user_id int, usage numeric, peak_usage numeric,
  inserted_at timestamp DEFAULT now(), dv01_usage numeric, dv01_peak_usage numeric, trading_protocol int,
  session_id text, net_notional_usage numeric, net_dv01_usage numeric, buy_notional_available numeric,
  buy_dv01_available numeric, sell_notional_available numeric, sell_dv01_available numeric);
CREATE TABLE euds.relationship_limit_usage (
  id serial PRIMARY KEY, trace_id text, event_id text, relationship_id int, contra_party_id int, usage numeric,
  peak_usage numeric, dv01_usage numeric, dv01_peak_usage numeric, inserted_at timestamp DEFAULT now());

-- ---------------------------------------------------------------- order requests, watch items
CREATE TABLE euds.order_request_status (
  id serial PRIMARY KEY, trace_id text, event_id text UNIQUE, status text,
  inserted_timestamp timestamp DEFAULT now());
CREATE TABLE euds.accepted_order_requests (
  id serial PRIMARY KEY, order_id text, order_version int, source_order_id text, trader_id int,
  order_status_type text, event_id text UNIQUE, oms_order_id text, inserted_timestamp timestamp DEFAULT now(),
  order_path_source text, instrument_version_id int, team_id int);
CREATE TABLE euds.rejected_order_requests (
  id serial PRIMARY KEY, order_id text, order_version int, source_order_id text, trader_id int,
  order_status_type text, rejected_message text, event_id text UNIQUE, oms_order_id text,
  inserted_timestamp timestamp DEFAULT now(), order_path_source text, instrument_version_id int, team_id int,
  dv01 bigint);

CREATE TABLE euds.watchitem_requests (
  id serial PRIMARY KEY, trace_id text UNIQUE, event_id text, request_type text, watchitem_id int,
  watchitem_type text[], instrument_ids int[], tag_ids int[], sector_ids int[], ticker_ids int[], item_count int,
  trader_id int, inserted_at timestamp DEFAULT now());

-- ---------------------------------------------------------------- back-to-back trades
CREATE TABLE euds.backtobacktrades (
  trade_id text NOT NULL, trade_date date, friendly_trade_id text, instrument_version_id int, swarm_id text,
  buy_sell text NOT NULL, trade_timestamp timestamp, settlement_date date, total_quantity bigint, vwap numeric,
  reporting_party_id text, finra_reporting_asset_class text, version int, modified_by int, modified_on timestamp,
  is_canceled boolean, is_for_test boolean NOT NULL DEFAULT false, trading_protocol text, ticker_id int,
  ticker text, tags text[], bbg_id text, cusip text, isin text, instrument_description text, finra_id text,
  post_trade_group_id text NOT NULL DEFAULT '', contra_party_id text, finra_report_id text,
  finra_control_date date, report_was_accepted boolean, reject_reason_code int, reject_reason_text text,
  finra_report_timestamp timestamp,
  UNIQUE (trade_id, buy_sell));

-- #11 (executing broker) is stored as the reporting party; the FINRA response columns are kept on update
CREATE FUNCTION euds.insert_or_update_backtoback_trade_with_ref_data(text, date, text, bigint, text, text,
  timestamp, date, bigint, numeric, text, text, bigint, bigint, timestamp, boolean, boolean, text, bigint,
  text, text[], text, text, text, text, text, text)
RETURNS integer LANGUAGE sql AS $$
  INSERT INTO euds.backtobacktrades AS t VALUES ($1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13,
    $14, $15, $16, coalesce($17, false), $18, $19, $20, $21, $22, $23, $24, $25, $26, coalesce($27, ''))
  ON CONFLICT (trade_id, buy_sell) DO UPDATE SET trade_date = excluded.trade_date,
    friendly_trade_id = excluded.friendly_trade_id, instrument_version_id = excluded.instrument_version_id,
    swarm_id = excluded.swarm_id, trade_timestamp = excluded.trade_timestamp,
    settlement_date = excluded.settlement_date, total_quantity = excluded.total_quantity, vwap = excluded.vwap,
    reporting_party_id = excluded.reporting_party_id,
    finra_reporting_asset_class = excluded.finra_reporting_asset_class, version = excluded.version,
    modified_by = excluded.modified_by, modified_on = excluded.modified_on, is_canceled = excluded.is_canceled,
    is_for_test = excluded.is_for_test, trading_protocol = excluded.trading_protocol,
    ticker_id = excluded.ticker_id, ticker = excluded.ticker, tags = excluded.tags, bbg_id = excluded.bbg_id,
    cusip = excluded.cusip, isin = excluded.isin, instrument_description = excluded.instrument_description,
    finra_id = excluded.finra_id, post_trade_group_id = excluded.post_trade_group_id;
  SELECT 1;
$$;

CREATE FUNCTION euds.query_backtoback_trades(
  p_tradeIds text[] DEFAULT NULL, p_tradeDateFrom date DEFAULT NULL, p_tradeDateTo date DEFAULT NULL,
  p_swarmIds text[] DEFAULT NULL, p_friendlyTradeIds text[] DEFAULT NULL,
  p_instrumentDescriptions text[] DEFAULT NULL, p_bondIds text[] DEFAULT NULL, p_tags text[] DEFAULT NULL,
  p_finraReportingAssetClasses text[] DEFAULT NULL, p_isCanceled boolean DEFAULT NULL)
RETURNS TABLE (trade_id text, trade_date date, friendly_trade_id text, swarm_id text, bond_id text,
  buy_sell text, trade_timestamp timestamp, settlement_date date, total_quantity bigint, vwap numeric,
  reporting_party_id text, contra_party_id text, instrument_description text, cusip text, isin text, bbg_id text,
  ticker text, tags text[], finra_report_id text, finra_id text, finra_control_date date,
  report_was_accepted boolean, reject_reason_code int, reject_reason_text text, finra_reporting_asset_class text,
  finra_report_timestamp timestamp, version int, is_canceled boolean, is_for_test boolean,
  trading_protocol text, post_trade_group_id text)
LANGUAGE sql STABLE AS $$
  SELECT t.trade_id, t.trade_date, t.friendly_trade_id, t.swarm_id, coalesce(t.cusip, t.isin, t.bbg_id),
    t.buy_sell, t.trade_timestamp, t.settlement_date, t.total_quantity, t.vwap, t.reporting_party_id,
    t.contra_party_id, t.instrument_description, t.cusip, t.isin, t.bbg_id, t.ticker, t.tags, t.finra_report_id,
    t.finra_id, t.finra_control_date, t.report_was_accepted, t.reject_reason_code, t.reject_reason_text,
    t.finra_reporting_asset_class, t.finra_report_timestamp, t.version, t.is_canceled, t.is_for_test,
    t.trading_protocol, t.post_trade_group_id
  FROM euds.backtobacktrades t
  WHERE euds.in_filter(t.trade_id, p_tradeIds)
    AND (p_tradeDateFrom IS NULL OR t.trade_date >= p_tradeDateFrom)
    AND (p_tradeDateTo IS NULL OR t.trade_date <= p_tradeDateTo)
    AND euds.in_filter(t.swarm_id, p_swarmIds)
    AND euds.in_filter(t.friendly_trade_id, p_friendlyTradeIds)
    AND (coalesce(cardinality(p_instrumentDescriptions), 0) = 0
         OR t.instrument_description ~* array_to_string(p_instrumentDescriptions, '|'))
    AND (coalesce(cardinality(p_bondIds), 0) = 0
         OR t.cusip = ANY (p_bondIds) OR t.isin = ANY (p_bondIds) OR t.bbg_id = ANY (p_bondIds))
    AND (coalesce(cardinality(p_tags), 0) = 0 OR t.tags && p_tags)
    AND euds.in_filter(t.finra_reporting_asset_class, p_finraReportingAssetClasses)
    AND (p_isCanceled IS NULL OR coalesce(t.is_canceled, false) = p_isCanceled)
  ORDER BY t.trade_timestamp DESC, t.trade_id, t.buy_sell
$$;

-- ---------------------------------------------------------------- Slick tables
CREATE TABLE euds.best_ex_snapshots (
  trade_id text NOT NULL, price numeric NOT NULL, quantity bigint, originator_trader_id int,
  originator_account_id int NOT NULL, is_manual boolean NOT NULL, rank int NOT NULL,
  CONSTRAINT pk_best_ex PRIMARY KEY (trade_id, rank));

CREATE TABLE euds.rejected_cast_requests (
  id serial PRIMARY KEY, cast_id text, previous_cast_id text, dealer_cast_id text, originator_trader_id int NOT NULL,
  reject_message text NOT NULL, trace_id text NOT NULL, event_id text NOT NULL, source int,
  instrument_version_id int NOT NULL);

-- ---------------------------------------------------------------- attributed negotiations
CREATE TABLE euds.attributed_sessions (
  session_id text PRIMARY KEY, session_start_ts timestamp, session_end_ts timestamp, instrument_id int,
  initiator_trader_id int, recipient_trader_id int, last_initiator_price numeric, last_recipient_price numeric,
  last_initiator_size bigint, last_recipient_size bigint, initiator_direction text, recipient_direction text,
  got_to_tradable_order boolean, got_to_trade boolean, sectors text[], credit_quality text,
  pricing_convention text, is_voice_trade boolean, cusip text, isin text, bbg_id text, instrument_description text,
  initiator_trader_email text, initiator_trader_name text, initiator_team_id int, initiator_team_name text,
  initiator_account_name text, initiator_account_mnemonic text, recipient_trader_email text,
  recipient_trader_name text, recipient_team_id int, recipient_team_name text, recipient_account_name text,
  recipient_account_mnemonic text, initiator_account_id int, recipient_account_id int, is_for_test boolean,
  expected_trader_account_id int, facilitator_id int, facilitator_name text, session_credit_quality text,
  settlement_cycle text, original_dealer_trader_id int, original_dealer_trader_name text,
  original_dealer_trader_email text, original_client_trader_id int, original_client_trader_name text,
  original_client_trader_email text, secondary_instrument_id int, secondary_instrument_description text,
  initiator_original_team_trader_id int, initiator_original_team_trader_first_name text,
  initiator_original_team_trader_last_name text, initiator_original_team_trader_email text,
  recipient_original_team_trader_id int, recipient_original_team_trader_first_name text,
  recipient_original_team_trader_last_name text, recipient_original_team_trader_email text, dealer_desk_id int,
  dealer_desk_name text, inquiry_type int, relationship_id int, cast_id text, dealer_cast_id text);

CREATE TABLE euds.attributed_actions (
  id serial PRIMARY KEY, ts timestamp, session_id text, instrument_id int, state_action text,
  quantity_qualifier text, level_qualifier text, quote_qualifier text, order_id text, order_version int,
  trader_id int, counterparty_trader_id int, is_expected boolean, is_system boolean, session_version int,
  session_state text, suggested_hotkeys text[], suggested_actions text[], trace_id text, event_id text,
  is_for_test boolean, actioning_user_id int, actioning_user_name varchar);
CREATE INDEX ON euds.attributed_actions (event_id);
CREATE INDEX ON euds.attributed_actions (session_id);

CREATE TABLE euds.attributed_orders (
  id serial PRIMARY KEY, ts timestamp, session_id text, order_id text, order_version int, instrument_id int,
  price numeric, quantity bigint, direction text, trader_id int, order_status_type text, hedge_or_spot text,
  modified_by int, modified_on timestamp, is_for_test boolean, order_path_source text, order_product_type text,
  oms_order_id text, swap_type text, swap_pick_give numeric, swap_pay_takeout numeric, swap_updated_on timestamp,
  sales_credit_code text, sector text, credit_quality text, tags text[], modified_by_name text,
  UNIQUE (session_id, ts, order_id, order_version));

-- returns the new attributed_orders.id; no row when there is no order or it is already stored
CREATE FUNCTION euds.insert_attributed_order_with_refdata(timestamp, text, text, bigint, bigint, numeric, bigint,
  text, bigint, text, text, bigint, timestamp, boolean, text, text, text, text, numeric, numeric, timestamp, text,
  text, text, text[])
RETURNS SETOF integer LANGUAGE sql AS $$
  INSERT INTO euds.attributed_orders (ts, session_id, order_id, order_version, instrument_id, price, quantity,
    direction, trader_id, order_status_type, hedge_or_spot, modified_by, modified_on, is_for_test,
    order_path_source, order_product_type, oms_order_id, swap_type, swap_pick_give, swap_pay_takeout,
    swap_updated_on, sales_credit_code, sector, credit_quality, tags, modified_by_name)
  SELECT $1, $2, $3, $4, $5, $6, $7, $8, $9, $10, $11, $12, $13, $14, $15, $16, $17, $18, $19, $20, $21, $22, $23,
    $24, $25, euds.user_name($12)
  WHERE $3 IS NOT NULL
  ON CONFLICT (session_id, ts, order_id, order_version) DO NOTHING
  RETURNING id;
$$;

CREATE TABLE euds.attributed_order_legs (
  id serial PRIMARY KEY, attributed_order_id int, instrument_id int, price_type text, price numeric,
  quantity bigint, direction text, hedge_or_spot text, is_anchor boolean, cast_id text, dealer_cast_id text);
CREATE INDEX ON euds.attributed_order_legs (attributed_order_id);

-- ---------------------------------------------------------------- trades (written and read by TradeDAO)
CREATE TABLE euds.trades (
  trade_id text NOT NULL, trade_type text NOT NULL, event_id text, trade_date date, friendly_trade_id text,
  swarm_id text, instrument_id int, direction text, relationship_id int, is_canceled boolean,
  trading_protocol text, is_hedge_execution_trade boolean, is_for_test boolean, stp_status text, cpty_id int,
  firm_id int, account_id int, desk_id int, trader_id int, team_id int, cusip text, isin text,
  instrument_description text, ust_benchmark_cusip text, credit_rating text, price numeric, hedge_or_spot text,
  PRIMARY KEY (trade_id, trade_type));
CREATE INDEX ON euds.trades (trade_date);

-- ---------------------------------------------------------------- fill queries (one row per fill side)
CREATE FUNCTION euds.query_fills(
  p_fillIds text[] DEFAULT NULL, p_userType text DEFAULT NULL, p_restrictingValue bigint DEFAULT NULL,
  p_canViewAttributed boolean DEFAULT NULL, p_tradeDateFrom timestamp DEFAULT NULL,
  p_tradeDateTo timestamp DEFAULT NULL, p_rowLimit bigint DEFAULT NULL)
RETURNS TABLE (fill_side_id text, is_for_test boolean, trading_protocol text, counterparty_id int, firm_id int,
  account_id int, trader_id int, team_id int)
LANGUAGE sql STABLE AS $$
  SELECT s.fill_side_id, f.is_for_test, f.trading_protocol, s.counterparty_id, s.firm_id, s.account_id,
    s.trader_id, s.team_id
  FROM euds.fills f JOIN euds.fill_sides s ON s.fill_id = f.fill_id
  WHERE euds.in_filter(f.fill_id, p_fillIds)
    AND euds.visible(p_userType, p_restrictingValue, s.counterparty_id, s.firm_id, s.account_id)
    AND (p_canViewAttributed IS NOT FALSE OR f.trading_protocol IS DISTINCT FROM 'ATTRIBUTED_PROTOCOL')
    AND (p_tradeDateFrom IS NULL OR f.fill_timestamp >= p_tradeDateFrom)
    AND (p_tradeDateTo IS NULL OR f.fill_timestamp <= p_tradeDateTo)
  ORDER BY f.fill_timestamp DESC, s.fill_side_id
  LIMIT p_rowLimit
$$;
