-- The service's schema. Loaded by scripts/services.sh; every statement may run again.

CREATE TABLE IF NOT EXISTS cms (
  id integer PRIMARY KEY,
  title text NOT NULL,
  subtitle text,
  idcategory integer NOT NULL,
  comment text,
  author text,
  footer text,
  footercontent text,
  link text,
  lang text,
  status integer,
  datedebut timestamp,
  datefin timestamp,
  levelcontent integer,
  updatedate timestamp,
  place text,
  x double precision,
  y double precision,
  projection integer,
  idcontent integer,
  sender text,
  displayonhome boolean,
  newsletter boolean,
  mailreceivers text,
  dontgeneratenewsletter boolean,
  withoutinitmodelvalue boolean,
  modelid integer,
  login text
);

CREATE TABLE IF NOT EXISTS cms_documents (
  id serial PRIMARY KEY,
  cmsid integer NOT NULL,
  position integer NOT NULL,
  name text NOT NULL,
  path text NOT NULL,
  content text,
  login text,
  datemaj timestamp,
  token text
);

CREATE TABLE IF NOT EXISTS cms_descriptions (
  id serial PRIMARY KEY,
  cmsid integer NOT NULL,
  description text NOT NULL
);

CREATE TABLE IF NOT EXISTS cms_categories (
  id serial PRIMARY KEY,
  title text NOT NULL,
  comment text
);

CREATE TABLE IF NOT EXISTS sieau_parameters (
  parameter text PRIMARY KEY,
  value text
);

-- The help center's address: this machine (scripts/services.sh starts nothing there yet).
INSERT INTO sieau_parameters (parameter, value) VALUES ('urlHelpCenter', 'http://localhost:8099/')
  ON CONFLICT (parameter) DO NOTHING;

-- Newsletter models, with their stations, obstacles and tide gauges.
CREATE TABLE IF NOT EXISTS cms_models (
  idmodele serial PRIMARY KEY,
  categoryid integer,
  titre text,
  soustitre text,
  planification text,
  heuregeneration timestamp,
  heurepublication timestamp,
  destinataires text,
  modeledocument text,
  datedebut timestamp,
  datefin timestamp,
  loginmaj text,
  datemaj timestamp,
  modelemail text,
  levelcontent integer,
  commentaire text
);

CREATE TABLE IF NOT EXISTS cms_models_stations (
  idmodele integer NOT NULL,
  stationid integer,
  typesite integer,
  codesite integer,
  datatypeid integer,
  delaiabsence integer,
  codeinstallation integer,
  ordre integer,
  reference boolean,
  nomreference text,
  regroupement text,
  limite integer,
  modeaffichage integer
);

CREATE TABLE IF NOT EXISTS cms_models_obstacles (
  idmodele integer NOT NULL,
  obstacleid integer,
  codeinstallation integer,
  valeurdefaut text,
  ordre integer
);

CREATE TABLE IF NOT EXISTS cms_models_tidegauges (
  idmodele integer NOT NULL,
  maregrapheid integer,
  codestation integer,
  ordre integer
);

-- A newsletter's values: its stations, obstacles and tide gauges.
CREATE TABLE IF NOT EXISTS cms_stations (
  cmsid integer NOT NULL,
  stationid integer,
  typesite integer,
  codesite integer,
  datatypeid integer,
  datevaleur timestamp,
  valeur double precision,
  datemaj timestamp,
  loginmaj text,
  codeinstallation integer
);

CREATE TABLE IF NOT EXISTS cms_obstacles (
  cmsid integer NOT NULL,
  obstacleid integer,
  codeinstallation integer,
  valeur text,
  ordre integer
);

CREATE TABLE IF NOT EXISTS cms_tidegauges (
  cmsid integer NOT NULL,
  maregrapheid integer,
  codestation integer,
  coeffam integer,
  coeffpm integer,
  hautemeram text,
  hautemerpm text,
  bassemeram text,
  bassemerpm text,
  ordre integer
);

-- The measurement data that a newsletter's values are seeded from.
CREATE TABLE IF NOT EXISTS stations (
  typesite integer NOT NULL,
  codesite integer NOT NULL,
  code text,
  nom text,
  PRIMARY KEY (typesite, codesite)
);

CREATE TABLE IF NOT EXISTS station_measures (
  typesite integer NOT NULL,
  codesite integer NOT NULL,
  datatypeid integer NOT NULL,
  datemesure timestamp NOT NULL,
  valeurmesure real NOT NULL
);

CREATE TABLE IF NOT EXISTS data_types (
  id integer PRIMARY KEY,
  libelle text NOT NULL
);

CREATE TABLE IF NOT EXISTS installations (
  codeinstallation integer PRIMARY KEY,
  nom text NOT NULL
);

CREATE TABLE IF NOT EXISTS tide_gauges (
  id integer PRIMARY KEY,
  nom text,
  libelle text
);

CREATE TABLE IF NOT EXISTS tides (
  maregrapheid integer NOT NULL,
  datemaree date NOT NULL,
  coefficient_matin integer,
  coefficient_soir integer,
  heure_pm_matin text,
  heure_pm_soir text,
  heure_bm_matin text,
  heure_bm_soir text
);
