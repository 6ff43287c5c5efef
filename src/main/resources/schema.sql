-- Tables, columns and the view that the SQL in src/main/java uses (PostgreSQL 15).
-- No foreign keys: the code deletes parent rows without touching their children and
-- stores device_users.template_id = 0 for "no template".

CREATE EXTENSION IF NOT EXISTS pgcrypto;          -- crypt(), gen_salt('bf') for administrators' passwords

-- administrators and their rights

CREATE TABLE admins_group (
    id            serial PRIMARY KEY,
    name          text,
    view_entries  boolean,
    edit_pin      boolean,
    enroll_fp     boolean,
    edit_system   boolean,
    view_debug    boolean,
    view_staff    boolean,
    make_changes  boolean,
    make_exports  boolean,
    manage_admins boolean,
    manage_access boolean,
    view_hours    boolean
);

CREATE TABLE administrators (
    id       serial PRIMARY KEY,
    name     text,
    nikname  text,                   -- login name
    password text,                   -- crypt(password, gen_salt('bf'))
    email    text,
    group_id integer                 -- admins_group.id
);

CREATE TABLE admin_locations (
    admin_id    integer,             -- administrators.id
    location_id integer              -- t_locations.number; no rows = every location
);

CREATE TABLE logins (
    id         serial PRIMARY KEY,
    admin_name text,
    time       timestamp
);

-- organisation

CREATE TABLE company (
    name text
);

CREATE TABLE t_locations (
    number integer PRIMARY KEY,      -- entered by the user
    name   text
);

CREATE TABLE t_sub_locations (       -- departments
    name   text,
    parent integer                   -- t_locations.number
);

CREATE TABLE positions (
    id   serial PRIMARY KEY,
    name text
);

-- employees

CREATE TABLE t_users (
    sap          integer PRIMARY KEY, -- employee number; GROUP BY sap needs it as the key
    id           serial,              -- a_groups.user_id
    name         text,
    loc_number   integer,             -- t_locations.number
    loc_name     text,
    sub_loc_name text,
    status       integer,             -- 3 = active
    pin          text,
    start_date   timestamp,
    end_date     timestamp,
    card         text,
    email        text,
    phone        text,
    address      text
);

CREATE TABLE t_users_pin (
    sap integer PRIMARY KEY,         -- t_users.sap
    pin text
);

CREATE TABLE templates (             -- fingerprint templates
    id       serial PRIMARY KEY,
    "user"   integer,                -- t_users.sap
    finger   integer,
    template text
);

-- terminals and groups

CREATE TABLE devices (
    id         serial PRIMARY KEY,
    name       text,
    ip_address text,
    type       text,
    mac        text,
    location   integer,              -- t_locations.number
    online     boolean
);

CREATE TABLE device_users (
    id          serial PRIMARY KEY,
    device_id   integer,             -- devices.id
    user_id     integer,             -- t_users.sap
    slot        integer,
    template_id integer              -- templates.id, 0 = none
);

CREATE TABLE devices_group (
    id   serial PRIMARY KEY,
    name text
);

CREATE TABLE d_groups (
    id          serial PRIMARY KEY,
    device_id   integer,             -- devices.id
    device_g_id integer              -- devices_group.id
);

CREATE TABLE access_group (
    id   serial PRIMARY KEY,
    name text
);

CREATE TABLE a_groups (
    id          serial PRIMARY KEY,
    user_id     integer,             -- t_users.id (not sap)
    access_g_id integer              -- access_group.id
);

CREATE TABLE antipass_group (
    id   serial PRIMARY KEY,
    name text
);

CREATE TABLE ap_groups (
    id          serial PRIMARY KEY,
    device_id   integer,             -- devices.id
    device_g_id integer              -- antipass_group.id
);

CREATE TABLE schedule (
    id      serial PRIMARY KEY,
    s_name  text,
    d_group integer,                 -- devices_group.id
    a_group integer,                 -- access_group.id
    access  boolean,
    start   timestamp,
    repeat  integer
);

CREATE TABLE energy (
    id         serial PRIMARY KEY,
    device_mac text,
    energy_mac text
);

CREATE TABLE mashines_portals (
    id      serial PRIMARY KEY,
    portal  text,                    -- devices.mac
    mashine text                     -- devices.mac
);

-- events

CREATE TABLE log (
    id      serial PRIMARY KEY,
    time    timestamp,
    topic   text,
    message text,
    room    text
);

CREATE TABLE entries (
    id          serial PRIMARY KEY,
    time        timestamp,
    location    text,                -- compared with LIKE '<number>'
    event       text,                -- enter, exit, access
    user_id     integer,             -- t_users.sap
    slot        integer,
    genuine     boolean NOT NULL DEFAULT true,   -- read as "t"/"f", never null
    device_mac  text,                -- devices.mac
    user_col_id text
);

CREATE TABLE old_entries (
    id            serial PRIMARY KEY,
    time          timestamp,
    event         text,
    slot          integer,
    user_id       integer,           -- t_users.sap
    location      integer,
    department    text,
    administrator text,
    creation      timestamp,
    original_id   integer            -- entries.id, 0 for manual entries
);

CREATE TABLE alerts (
    id            serial PRIMARY KEY,
    location      integer,
    "user"        integer,           -- t_users.sap
    time          timestamp,
    type          integer,
    archived      boolean,
    repeat        integer,
    email         text,
    days_interval integer
);

CREATE TABLE work_plan (
    year       integer,
    month      integer,
    user_id    integer,
    user_name  text,
    work_place text,
    days       text,
    created    timestamp,
    email      text,
    CONSTRAINT work_plan_pkey PRIMARY KEY (year, month, user_id)
);

-- the same statement DBUtils.createView issues
CREATE OR REPLACE VIEW public.user_in_device AS
 SELECT t_users.sap AS sap, devices.name AS name, devices.mac AS mac
   FROM device_users
   LEFT JOIN t_users ON device_users.user_id = t_users.sap
   LEFT JOIN devices ON device_users.device_id = devices.id;
